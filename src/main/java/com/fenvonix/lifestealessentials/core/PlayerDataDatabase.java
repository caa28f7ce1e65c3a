/*
 * Opens one SQLite connection, creates the five tables if they are absent, and hands back a
 * wrapper, or null when any step fails. Each public method is synchronized on that single
 * connection, so reads and writes never overlap. Multi-row writes go through inTransaction, so
 * they commit or roll back as a whole, while single-row upserts commit on their own. Last-location
 * and leaderboard positions share one load helper and one upsert helper that differ only in table
 * and key column. Currency reads start from every currency's starting balance and overlay the
 * stored rows.
 */
package com.fenvonix.lifestealessentials.core;

import com.fenvonix.lifestealessentials.currency.CurrencyType;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Player data in one SQLite file in the data folder: balances, hearts, last locations, crate blocks and
 * leaderboard positions. Calls are serialised on one connection; a failing call is logged and reads as absent.
 */
public class PlayerDataDatabase {

    private static final String FILE_NAME = "playerdata.db";

    /**
     * One connection serves every call; the synchronized methods keep statements and transaction
     * state from interleaving on it.
     */
    private final Connection connection;
    private final Logger logger;

    /**
     * Instances come only from open, after the schema exists.
     */
    private PlayerDataDatabase(Connection connection, Logger logger) {
        this.connection = connection;
        this.logger = logger;
    }

    /** Opens (creating when needed) the database in the plug-in's data folder; null, logged, when it cannot. */
    public static PlayerDataDatabase open(JavaPlugin plugin) {
        File folder = plugin.getDataFolder();
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new SQLException("cannot create data folder " + folder);
            }
            // Loads the SQLite JDBC driver class; if it is absent, ClassNotFoundException reaches
            // the catch below and open returns null.
            Class.forName("org.sqlite.JDBC");
            Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, FILE_NAME).getAbsolutePath());
            try (Statement st = connection.createStatement()) {
                // Makes SQLite wait up to 5000 ms for a lock held by another connection before a
                // statement fails with a busy error.
                st.execute("PRAGMA busy_timeout = 5000");
                // The (uuid, currency) primary key gives one row per player per currency, which is
                // the conflict target upsertCurrency relies on.
                st.execute("CREATE TABLE IF NOT EXISTS currencies (uuid TEXT NOT NULL, currency TEXT NOT NULL,"
                        + " amount REAL NOT NULL, PRIMARY KEY (uuid, currency))");
                st.execute("CREATE TABLE IF NOT EXISTS hearts (uuid TEXT PRIMARY KEY, hearts REAL NOT NULL)");
                st.execute("CREATE TABLE IF NOT EXISTS last_locations (uuid TEXT PRIMARY KEY, world TEXT NOT NULL,"
                        + " x REAL, y REAL, z REAL, yaw REAL, pitch REAL)");
                st.execute("CREATE TABLE IF NOT EXISTS crate_locations (location TEXT PRIMARY KEY, crate TEXT NOT NULL)");
                st.execute("CREATE TABLE IF NOT EXISTS leaderboard_locations (board TEXT PRIMARY KEY, world TEXT NOT NULL,"
                        + " x REAL, y REAL, z REAL, yaw REAL, pitch REAL)");
            } catch (SQLException ex) {
                // Closes the connection when table creation fails, then rethrows so the outer
                // catch logs it and returns null.
                connection.close();
                throw ex;
            }
            return new PlayerDataDatabase(connection, plugin.getLogger());
        } catch (ClassNotFoundException | SQLException ex) {
            // Callers must handle a null result.
            plugin.getLogger().log(Level.WARNING, "[DB] Cannot open " + FILE_NAME + ", falling back to YAML storage: " + ex.getMessage());
            return null;
        }
    }

    public synchronized void close() {
        try {
            connection.close();
        } catch (SQLException ex) {
            warn("close", ex);
        }
    }

    // --- currencies -------------------------------------------------------------------------------------------

    public synchronized Map<UUID, EnumMap<CurrencyType, Double>> loadAllCurrencies() {
        // Keeps players in the order the query returned their first row.
        Map<UUID, EnumMap<CurrencyType, Double>> all = new LinkedHashMap<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT uuid, currency, amount FROM currencies")) {
            while (rs.next()) {
                UUID uuid = parseUuid(rs.getString(1));
                CurrencyType type = parseCurrency(rs.getString(2));
                // Rows whose uuid cannot be parsed or whose currency name is not a CurrencyType
                // are skipped rather than failing the whole load.
                if (uuid != null && type != null) {
                    // A player with a stored row for only one currency still gets every other
                    // currency at its starting balance.
                    all.computeIfAbsent(uuid, ignored -> defaults()).put(type, rs.getDouble(3));
                }
            }
        } catch (SQLException ex) {
            warn("loadAllCurrencies", ex);
        }
        return all;
    }

    /** The stored balances of one player, or null when the player has none. */
    public synchronized EnumMap<CurrencyType, Double> loadCurrency(UUID uuid) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT currency, amount FROM currencies WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            // Stays null until a recognised currency row arrives, so a player whose rows all name
            // unknown currencies also reads as null.
            EnumMap<CurrencyType, Double> values = null;
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    CurrencyType type = parseCurrency(rs.getString(1));
                    if (type != null) {
                        if (values == null) {
                            values = defaults();
                        }
                        values.put(type, rs.getDouble(2));
                    }
                }
            }
            return values;
        } catch (SQLException ex) {
            warn("loadCurrency", ex);
            // A database error also returns null, which callers cannot tell apart from a player
            // with no stored balances.
            return null;
        }
    }

    public synchronized void upsertCurrency(UUID uuid, EnumMap<CurrencyType, Double> balances) {
        // Returns before touching the database when there is nothing to write.
        if (uuid == null || balances == null || balances.isEmpty()) {
            return;
        }
        // All of one player's currency rows are written in one transaction, so either every
        // balance is updated or none is.
        inTransaction("upsertCurrency", () -> {
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO currencies (uuid, currency, amount) VALUES (?, ?, ?)"
                    + " ON CONFLICT(uuid, currency) DO UPDATE SET amount = excluded.amount")) {
                for (Map.Entry<CurrencyType, Double> entry : balances.entrySet()) {
                    // Entries with a null value are skipped rather than sent to the NOT NULL
                    // amount column.
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    ps.setString(1, uuid.toString());
                    ps.setString(2, entry.getKey().name());
                    ps.setDouble(3, entry.getValue());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        });
    }

    // --- hearts -----------------------------------------------------------------------------------------------

    public synchronized Double loadHearts(UUID uuid) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT hearts FROM hearts WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // Null means no stored row; a row yields its value boxed as a Double.
                return rs.next() ? rs.getDouble(1) : null;
            }
        } catch (SQLException ex) {
            warn("loadHearts", ex);
            return null;
        }
    }

    /**
     * A single-row upsert that relies on the connection's auto-commit.
     */
    public synchronized void upsertHearts(UUID uuid, double hearts) {
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO hearts (uuid, hearts) VALUES (?, ?)"
                + " ON CONFLICT(uuid) DO UPDATE SET hearts = excluded.hearts")) {
            ps.setString(1, uuid.toString());
            ps.setDouble(2, hearts);
            ps.executeUpdate();
        } catch (SQLException ex) {
            warn("upsertHearts", ex);
        }
    }

    // --- locations --------------------------------------------------------------------------------------------

    public synchronized StoredLocation loadStoredLastLocation(UUID uuid) {
        return loadLocation("last_locations", "uuid", uuid.toString());
    }

    public synchronized void upsertLastLocation(UUID uuid, Location location) {
        upsertLocation("last_locations", "uuid", uuid.toString(), location);
    }

    public synchronized StoredLocation loadLeaderboardLocation(String board) {
        return loadLocation("leaderboard_locations", "board", board);
    }

    public synchronized void upsertLeaderboardLocation(String board, Location location) {
        upsertLocation("leaderboard_locations", "board", board, location);
    }

    /**
     * The table and key column come only from the two public load methods above, so each query
     * selects one of the two location tables.
     */
    private StoredLocation loadLocation(String table, String keyColumn, String key) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT world, x, y, z, yaw, pitch FROM " + table + " WHERE " + keyColumn + " = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                // Yaw and pitch are read as floats to match Location; world is returned by name
                // and only resolved to a World by StoredLocation.resolve.
                return new StoredLocation(rs.getString(1), rs.getDouble(2), rs.getDouble(3), rs.getDouble(4),
                        rs.getFloat(5), rs.getFloat(6));
            }
        } catch (SQLException ex) {
            warn("load " + table, ex);
            return null;
        }
    }

    private void upsertLocation(String table, String keyColumn, String key, Location location) {
        // A location without a world is not stored, since the world column is NOT NULL.
        if (key == null || location == null || location.getWorld() == null) {
            return;
        }
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO " + table + " (" + keyColumn
                + ", world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT(" + keyColumn + ") DO UPDATE SET"
                + " world = excluded.world, x = excluded.x, y = excluded.y, z = excluded.z,"
                + " yaw = excluded.yaw, pitch = excluded.pitch")) {
            ps.setString(1, key);
            ps.setString(2, location.getWorld().getName());
            ps.setDouble(3, location.getX());
            ps.setDouble(4, location.getY());
            ps.setDouble(5, location.getZ());
            ps.setFloat(6, location.getYaw());
            ps.setFloat(7, location.getPitch());
            ps.executeUpdate();
        } catch (SQLException ex) {
            warn("upsert " + table, ex);
        }
    }

    // --- crate blocks -----------------------------------------------------------------------------------------

    /** Crate block key to crate id; empty (never null) when none are stored. */
    public synchronized Map<String, String> loadCrateLocations() {
        // Each row maps a crate block key to a crate id; a read error returns whatever was loaded
        // before it.
        Map<String, String> locations = new HashMap<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT location, crate FROM crate_locations")) {
            while (rs.next()) {
                locations.put(rs.getString(1), rs.getString(2));
            }
        } catch (SQLException ex) {
            warn("loadCrateLocations", ex);
        }
        return locations;
    }

    /**
     * Delete and insert run in one transaction, so on failure the earlier set is rolled back into
     * place; an empty map leaves the table empty.
     */
    public synchronized void replaceCrateLocations(Map<String, String> locations) {
        inTransaction("replaceCrateLocations", () -> {
            try (Statement st = connection.createStatement()) {
                st.executeUpdate("DELETE FROM crate_locations");
            }
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO crate_locations (location, crate) VALUES (?, ?)")) {
                for (Map.Entry<String, String> entry : locations.entrySet()) {
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    ps.setString(1, entry.getKey());
                    ps.setString(2, entry.getValue());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        });
    }

    // --- helpers ----------------------------------------------------------------------------------------------

    private interface SqlWork {
        void run() throws SQLException;
    }

    /**
     * Turns off auto-commit, runs the work, and commits; on an SQLException it rolls back and
     * rethrows to the outer catch, which logs under the given name.
     */
    private void inTransaction(String what, SqlWork work) {
        try {
            connection.setAutoCommit(false);
            try {
                work.run();
                connection.commit();
            } catch (SQLException ex) {
                connection.rollback();
                throw ex;
            } finally {
                // Auto-commit is switched back on in every case, so later single-statement upserts
                // still commit by themselves.
                connection.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            warn(what, ex);
        }
    }

    /**
     * One entry per CurrencyType, each set to that type's starting balance; used as the base that
     * stored rows overwrite.
     */
    private static EnumMap<CurrencyType, Double> defaults() {
        EnumMap<CurrencyType, Double> values = new EnumMap<>(CurrencyType.class);
        for (CurrencyType type : CurrencyType.values()) {
            values.put(type, type.startingBalance());
        }
        return values;
    }

    /**
     * Null or unknown currency names become null so callers can skip the row.
     */
    private static CurrencyType parseCurrency(String raw) {
        try {
            return CurrencyType.valueOf(raw);
        } catch (IllegalArgumentException | NullPointerException ex) {
            return null;
        }
    }

    private static UUID parseUuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException | NullPointerException ex) {
            return null;
        }
    }

    private void warn(String what, SQLException ex) {
        logger.warning("[DB] " + what + " failed: " + ex.getMessage());
    }

    /** A stored position; {@link #resolve()} gives a Location whose world is null while that world is not loaded. */
    public record StoredLocation(String worldName, double x, double y, double z, float yaw, float pitch) {
        public Location resolve() {
            if (worldName == null || worldName.isBlank()) {
                return null;
            }
            return new Location(Bukkit.getWorld(worldName), x, y, z, yaw, pitch);
        }
    }
}
