/*
 * Checks the admin side of the plug-in: admins named in config.yml join without the anti-bot check
 * or a sandbox, and only they may run /sandboxed. Its reload, admin, cmdblock and timer verbs
 * change the saved config.yml and take effect without a restart. Each test starts a server with a
 * few settings changed from the defaults, then reads its chat output, the saved config file or
 * players.log.
 */
package com.zalrivex.sandboxed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class AdminTest extends PluginTestBase {

    /**
     * Reads config.yml back from the server folder, so the asserts see what was written to disk
     * rather than the plugin's live copy.
     */
    private YamlConfiguration savedConfig() {
        return YamlConfiguration.loadConfiguration(dir.resolve("plugins/Sandboxed/config.yml").toFile());
    }

    @Test
    void adminJoinSkipsChecksAndSandbox() throws Exception {
        // An admin stays in the main world with an unlimited timer and an admin boss bar, is given
        // no PIN, and leaves players.log empty.
        start("admins", List.of("boss"));
        join("boss");
        String shown = server.show("boss");
        assertTrue(shown.startsWith("boss: world world (time 1000, storm false, thundering false, clear weather 12000) at 0.0 65.0 0.0"), shown);
        assertTrue(shown.contains("tab list: Welcome to Sandboxed / User: boss || World: world | Time Left: ∞"), shown);
        assertTrue(shown.contains("boss bar: Admin Session (100%)"), shown);
        assertOut("[boss] Welcome, admin.");
        assertFalse(out().contains("PIN"));
        assertEquals("", readLog());
    }

    @Test
    void reloadReadsConfigAndMessagesFromDisk() throws Exception {
        start("admins", List.of("boss"));
        join("boss");
        Path messages = dir.resolve("plugins/Sandboxed/messages.yml");
        // Both files are changed only on disk, so the new message and the gui mode can only come
        // from the reload command reading them again.
        Files.writeString(messages, Files.readString(messages).replace("Sandboxed configuration reloaded.", "Read again."));
        YamlConfiguration config = savedConfig();
        config.set("antibot.verification-mode", "gui");
        config.save(dir.resolve("plugins/Sandboxed/config.yml").toFile());
        server.command("boss", "/sandboxed reload");
        assertOut("[boss] Read again.");
        // The mode change shows on the next join, which now gets the menu prompt instead of a PIN.
        join("alice");
        assertOut("[alice] Click the head in the menu to continue.");
    }

    @Test
    void nonAdminGetsNoPermission() throws Exception {
        start("antibot.verification-mode", "none");
        joinSandbox("alice");
        // alice is op in her sandbox but is not in the admins list, so she is refused and the
        // default 900-second duration stays saved.
        server.command("alice", "/sandboxed config timer set 5");
        assertOut("[alice] You do not have permission to do that.");
        assertEquals(900, savedConfig().getInt("settings.duration-seconds", 0));
        List<String> toConsole = new ArrayList<>();
        // A sender named CONSOLE that only records what it is sent; that name is not in the admins
        // list either.
        CommandSender console = new CommandSender() {
            public void sendMessage(String message) {
                toConsole.add(message);
            }

            public String getName() {
                return "CONSOLE";
            }
        };
        server.getPluginCommand("sandboxed").execute(console, "sandboxed", new String[] {"reload"});
        // The message's '&c' arrives translated to the section-sign colour code.
        assertEquals(List.of("\u00a7cYou do not have permission to do that."), toConsole);
    }

    @Test
    void adminListIsSavedAndInForce() throws Exception {
        start("admins", List.of("boss"));
        join("boss");
        server.command("boss", "/sandboxed config admin add carol");
        assertOut("[boss] carol is now an admin.");
        // The new name is appended to the saved list and is in force for carol's next join.
        assertEquals(List.of("boss", "carol"), savedConfig().getStringList("admins"));
        join("carol");
        assertOut("[carol] Welcome, admin.");
        // Adding a name twice, or removing one that is not on the list, changes nothing and gets
        // its own message.
        server.command("boss", "/sandboxed config admin add carol");
        assertOut("[boss] That player is already an admin.");
        server.command("boss", "/sandboxed config admin remove carol");
        assertOut("[boss] carol is no longer an admin.");
        assertEquals(List.of("boss"), savedConfig().getStringList("admins"));
        server.command("boss", "/sandboxed config admin remove carol");
        assertOut("[boss] That player is not an admin.");
    }

    @Test
    void blockedListIsSavedLowerCaseAndInForce() throws Exception {
        start("admins", List.of("boss"), "blocked-commands", List.of(), "antibot.verification-mode", "none");
        join("boss");
        joinSandbox("alice");
        // The name is stored lower-cased, so adding "gamemode" again counts as a duplicate and
        // removing "GAMEMODE" finds it.
        server.command("boss", "/sandboxed config cmdblock add Gamemode");
        assertOut("[boss] The command Gamemode is now blocked.");
        assertEquals(List.of("gamemode"), savedConfig().getStringList("blocked-commands"));
        server.command("alice", "/gamemode creative");
        assertOut("[alice] That command is blocked in the sandbox.");
        server.command("boss", "/sandboxed config cmdblock add gamemode");
        assertOut("[boss] That command is already blocked.");
        server.command("boss", "/sandboxed config cmdblock remove GAMEMODE");
        assertOut("[boss] The command GAMEMODE is no longer blocked.");
        server.command("alice", "/gamemode creative");
        // Once unblocked, the command reaches the server, which does not know it.
        assertOut("[alice] Unknown command: gamemode");
        server.command("boss", "/sandboxed config cmdblock remove gamemode");
        assertOut("[boss] That command is not in the blocked list.");
    }

    @Test
    void timerSetSavesNumbersOnly() throws Exception {
        start("admins", List.of("boss"));
        join("boss");
        server.command("boss", "/sandboxed config timer set 120");
        assertOut("[boss] Sessions now last 120 seconds.");
        server.command("boss", "/sandboxed config timer set soon");
        // A value that is not a whole number is refused and the saved 120 stays.
        assertOut("[boss] That is not a valid number.");
        assertEquals(120, savedConfig().getInt("settings.duration-seconds", 0));
    }

    @Test
    void anythingElseGetsInvalidUsage() throws Exception {
        start("admins", List.of("boss"));
        join("boss");
        server.command("boss", "/sandboxed");
        server.command("boss", "/sandboxed config admin promote carol");
        // With limit -1 the split keeps every piece around each match, so three pieces mean the
        // usage text was sent twice: once for the bare command and once for the unknown "promote".
        assertEquals(3, out().split("\\[boss] Usage: /sandboxed", -1).length);
    }

    @Test
    void tabCompletesEachArgument() throws Exception {
        start("admins", List.of("boss"), "blocked-commands", List.of("op", "stop"));
        join("boss");
        assertEquals(List.of("reload", "config", "testdiscord"), server.tab("boss", "/sandboxed "));
        assertEquals(List.of("admin", "cmdblock", "timer"), server.tab("boss", "/sandboxed config "));
        assertEquals(List.of("add", "remove"), server.tab("boss", "/sandboxed config cmdblock "));
        assertEquals(List.of("set"), server.tab("boss", "/sandboxed config timer "));
        // The remove step offers the current admins or blocked commands, while adding a blocked
        // command offers no names.
        assertEquals(List.of("boss"), server.tab("boss", "/sandboxed config admin remove "));
        assertEquals(List.of("op", "stop"), server.tab("boss", "/sandboxed config cmdblock remove "));
        assertEquals(List.of(), server.tab("boss", "/sandboxed config cmdblock add "));
    }
}
