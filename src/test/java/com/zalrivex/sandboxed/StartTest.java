/*
 * Starts the plugin through the base class's start helper and checks what start and stop leave
 * behind: config.yml and messages.yml, the sandbox_limbo world and its floor, the listeners and
 * the sandboxed command, and the row count of pending_worlds in the plugin's SQLite file. The last
 * test covers cleanup: stopping with a sandbox folder present leaves one row, and the next start
 * removes both the folder and the row.
 */
package com.zalrivex.sandboxed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrivex.sandboxed.antibot.AntiBotHelper;
import com.zalrivex.sandboxed.antibot.PinVerificationHelper;
import com.zalrivex.sandboxed.listeners.ServerListener;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class StartTest extends PluginTestBase {

    private int pendingRows() throws SQLException {
        // A new connection is opened on each call, so the count is read from the database file
        // itself and still works after the server has stopped.
        String url = "jdbc:sqlite:" + dir.resolve("plugins/Sandboxed/sandboxed.db");
        try (Connection conn = DriverManager.getConnection(url);
             ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM pending_worlds")) {
            return rs.getInt(1);
        }
    }

    @Test
    void startMakesFilesLimboListenersAndCommand() throws Exception {
        start("settings.limbo-floor-block", "glass");
        assertTrue(dir.resolve("plugins/Sandboxed/config.yml").toFile().isFile());
        assertTrue(dir.resolve("plugins/Sandboxed/messages.yml").toFile().isFile());
        assertEquals(0, pendingRows());

        World limbo = Bukkit.getWorld("sandbox_limbo");
        assertNotNull(limbo);
        // The floor sits at y 64, one below the stub world's spawn height of 65, with air above
        // and below it.
        assertEquals(Material.GLASS, limbo.getType(5, 64, -20));
        assertEquals(Material.AIR, limbo.getType(5, 65, -20));
        assertEquals(Material.AIR, limbo.getType(5, 63, -20));

        // The comparison is between lists, so the registration order must stay ServerListener
        // first, then the two anti-bot helpers.
        assertEquals(List.of(ServerListener.class, AntiBotHelper.class, PinVerificationHelper.class),
            server.getPluginManager().getListeners().stream().map(Object::getClass).toList());
        assertNotNull(server.getPluginCommand("sandboxed"));
    }

    @Test
    void floorFallsBackToBarrierForUnknownAndNonBlockNames() throws Exception {
        // no_such_block names no Material, and diamond is a Material whose isBlock is false in the
        // stub, so both must give the barrier floor.
        start("settings.limbo-floor-block", "no_such_block");
        assertEquals(Material.BARRIER, Bukkit.getWorld("sandbox_limbo").getType(0, 64, 0));
        start("settings.limbo-floor-block", "diamond");
        assertEquals(Material.BARRIER, Bukkit.getWorld("sandbox_limbo").getType(0, 64, 0));
    }

    @Test
    void stopRecordsSandboxesAndNextStartDeletesThem() throws Exception {
        start("antibot.verification-mode", "none");
        File sandbox = new File(dir.toFile(), sandboxName(joinSandbox("alice")));
        assertTrue(sandbox.isDirectory());
        // Stopping while alice's sandbox still exists must leave exactly one row in
        // pending_worlds.
        server.stop();
        assertEquals(1, pendingRows());

        // A start with the default settings must delete the recorded folder and empty the table.
        start();
        assertFalse(sandbox.exists());
        assertEquals(0, pendingRows());
    }
}
