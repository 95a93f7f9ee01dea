package com.zalrivex.sandboxed.utils;

import com.zalrivex.sandboxed.listeners.ServerListener;
import com.zalrivex.sandboxed.utils.text.TextHandler;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handles all operations related to SQLite database.
 */
public class DatabaseHandler {

    private final JavaPlugin plugin;

    public DatabaseHandler(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns a connection to the embedded SQLite database.
     */
    private Connection getConnection() throws SQLException {
        // Each call opens a new connection to sandboxed.db in the plugin data folder; callers
        // close it with try-with-resources.
        File dbFile = new File(plugin.getDataFolder(), "sandboxed.db");
        return DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
    }

    /**
     * Creates the required database tables if they do not exist.
     */
    public void initializeDatabase() {
        try (Connection conn = getConnection();
        Statement stmt = conn.createStatement()) {
            // Creates the table to store pending worlds to be deleted upon reboot
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS pending_worlds (uuid TEXT PRIMARY KEY, world TEXT)");
        } catch (SQLException e) {
            TextHandler.get().logTranslated("database.error", e.getMessage());
        }
    }

    /**
     * Deletes leftover worlds from the previous session based on SQLite records.
     */
    public void loadAndClearPendingWorlds() {
        try (Connection conn = getConnection();
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT world FROM pending_worlds")) {
            while (rs.next()) {
                String worldName = rs.getString("world");
                // Stored names are resolved relative to the server's world container.
                File wFolder = new File(Bukkit.getWorldContainer(), worldName);
                // Folders that are already gone are skipped, and their rows are still cleared.
                if (wFolder.exists()) {
                    try {
                        FileUtils.deleteDirectory(wFolder);
                        TextHandler.get().logTranslated("world.deleted", worldName);
                    } catch (IOException e) {
                        // A failed delete is only logged; the row is still removed below, so the
                        // folder is not retried next start.
                        TextHandler.get().logTranslated("world.delete.error", worldName, e.getMessage());
                    }
                }
            }
            // Clear all records once the deletion pass is done
            stmt.executeUpdate("DELETE FROM pending_worlds");
        } catch (SQLException e) {
            // Database failures are logged, not rethrown, so startup continues.
            TextHandler.get().logTranslated("database.error", e.getMessage());
        }
    }

    /**
     * Updates the list of active instance worlds in the database.
     * @param playerWorlds Map containing (PlayerUUID -> WorldGeneratedName).
     * @param serverListener Used to skip players that are admins.
     */
    public void savePendingWorlds(Map<UUID, String> playerWorlds, ServerListener serverListener) {
        try (Connection conn = getConnection();
            PreparedStatement ps = conn.prepareStatement("INSERT OR REPLACE INTO pending_worlds (uuid, world) VALUES (?, ?)")) {

            for (UUID uuid : playerWorlds.keySet()) {
                // Skip admins, so their worlds are not recorded for deletion.
                if (serverListener.isAdmin(Bukkit.getPlayer(uuid))) continue;

                String worldName = playerWorlds.get(uuid);
                // Null world names are skipped rather than written as empty rows.
                if (worldName != null) {
                    ps.setString(1, uuid.toString());
                    ps.setString(2, worldName);
                    ps.addBatch();
                }
            }
            ps.executeBatch();
        } catch (SQLException e) {
            TextHandler.get().logTranslated("database.error", e.getMessage());
        }
    }
}
