/*
 * Checks the sandbox each player gets after joining. The sandbox is a copy of the main world's
 * folder named sandboxed_ plus the first eight characters of the UUID. There the player is op,
 * sees a countdown, and stays in the sandbox through respawns and teleports. When time runs out
 * the player is kicked, the world is unloaded and its folder is deleted. Blocked commands, the
 * rejoin wait and the reset on quit are also covered.
 */
package com.zalrivex.sandboxed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class SandboxTest extends PluginTestBase {

    @Test
    void sandboxIsATemplateCopyWithCountdown() throws Exception {
        // The template's level.dat is given known text so that the copy can be recognised; uid.dat
        // is read after start, once the server has written it.
        Files.createDirectories(dir.resolve("world"));
        Files.writeString(dir.resolve("world/level.dat"), "template");
        start("antibot.verification-mode", "none");
        byte[] templateUid = Files.readAllBytes(dir.resolve("world/uid.dat"));
        Player alice = joinSandbox("alice");
        Path copy = dir.resolve(sandboxName(alice));
        assertEquals("template", Files.readString(copy.resolve("level.dat")));
        // The copy keeps the template's files but gets its own uid.dat, so the two worlds have
        // different identities.
        assertFalse(Arrays.equals(templateUid, Files.readAllBytes(copy.resolve("uid.dat"))));
        assertOut("[alice] Welcome to your sandbox!");
        String shown = server.show("alice");
        assertTrue(shown.startsWith("alice: world " + sandboxName(alice) + " (time 1000, storm false"), shown);
        assertTrue(shown.contains("at 0.0 65.0 0.0, op true, SURVIVAL"), shown);
        assertTrue(shown.contains("sidebar: Test Session | User: alice | World: " + sandboxName(alice) + " | Time left: 15m 0s"), shown);
        assertTrue(shown.contains("tab list: Welcome to Sandboxed / User: alice || World: " + sandboxName(alice) + " | Time Left: 15m 0s"), shown);
        assertTrue(shown.contains("boss bar: Time left: 15m 0s (100%)"), shown);
        server.tick(20 * 60);
        shown = server.show("alice");
        assertTrue(shown.contains("| Time Left: 14m 1s"), shown);
        assertTrue(shown.contains("sidebar: Test Session | User: alice | World: " + sandboxName(alice) + " | Time left: 14m 1s"), shown);
        // After 1200 ticks the display shows 59 seconds gone, leaving 14m 1s; the bar shows 841 of
        // 900 seconds as 93%.
        assertTrue(shown.contains("boss bar: Time left: 14m 1s (93%)"), shown);
    }

    @Test
    void timerEndKicksAndDeletesTheSandbox() throws Exception {
        start("antibot.verification-mode", "none", "settings.duration-seconds", 2);
        Player alice = joinSandbox("alice");
        File sandbox = dir.resolve(sandboxName(alice)).toFile();
        // With a 2-second session the player is still online after 40 ticks and is kicked on the
        // next tick; the world is unloaded at once and its folder is removed a tick later.
        server.tick(40);
        assertTrue(alice.isOnline());
        server.tick(1);
        assertOut("[alice] kicked: Your sandbox session has ended.");
        assertNull(Bukkit.getWorld(sandboxName(alice)));
        server.tick(1);
        assertFalse(sandbox.exists());
    }

    @Test
    void respawnAndWorldChangesKeepPlayerInSandbox() throws Exception {
        start("antibot.verification-mode", "none");
        Player alice = joinSandbox("alice");
        server.respawn("alice");
        assertEquals(sandboxName(alice), alice.getWorld().getName());
        // Teleporting to the main world is undone, just as respawning elsewhere is.
        server.tp("alice", "world");
        assertEquals(sandboxName(alice), alice.getWorld().getName());
    }

    @Test
    void blockedCommandsAreCancelledForOps() throws Exception {
        start("antibot.verification-mode", "none", "blocked-commands", List.of("op", "minecraft:*e"));
        joinSandbox("alice");
        // "op" in the list also blocks "/OP" and "/bukkit:op", and "minecraft:*e" blocks
        // minecraft:give but not minecraft:list. Each split's piece count minus one is the number
        // of cancellations so far.
        server.command("alice", "/OP bob");
        assertOut("[alice] That command is blocked in the sandbox.");
        server.command("alice", "/help");
        assertOut("[alice] Unknown command: help");
        server.command("alice", "/bukkit:op bob");
        assertEquals(2, out().split("command of alice was cancelled", -1).length - 1);
        server.command("alice", "/minecraft:give alice stone");
        assertEquals(3, out().split("command of alice was cancelled", -1).length - 1);
        server.command("alice", "/minecraft:list");
        assertEquals(3, out().split("command of alice was cancelled", -1).length - 1);
    }

    @Test
    void adminsBypassBlockedCommandsOnlyWhenSet() throws Exception {
        // op is blocked by default, but the default config lets admins run blocked commands;
        // turning that setting off in the live config takes effect on the next command.
        start("admins", List.of("boss"));
        Player boss = join("boss");
        boss.setOp(true);
        server.command("boss", "/op bob");
        assertFalse(out().contains("was cancelled"));
        Sandboxed.getInstance().getConfig().set("settings.admins-bypass-blocked-commands", false);
        server.command("boss", "/op bob");
        assertOut("[boss] That command is blocked in the sandbox.");
    }

    @Test
    void quitResetsPlayerAndRejoinTooSoonIsKicked() throws Exception {
        start("antibot.verification-mode", "none");
        Player alice = joinSandbox("alice");
        File sandbox = dir.resolve(sandboxName(alice)).toFile();
        // Quitting takes op away, clears the sidebar and logs the leave. A rejoin within 5 seconds
        // is kicked, and the folder is gone by 101 ticks.
        server.quit("alice");
        assertTrue(alice.toString().contains("op false, SURVIVAL"));
        assertTrue(alice.toString().contains("sidebar: none"));
        assertTrue(readLog().contains(alice.getUniqueId() + " - alice left at "));
        assertFalse(join("alice").isOnline());
        assertOut("[alice] kicked: Please wait 5 seconds before joining again.");
        server.tick(101);
        assertFalse(sandbox.exists());
    }

    @Test
    void quitWhileTheTemplateIsCopiedLeavesNoOp() throws Exception {
        start("antibot.verification-mode", "none");
        // Joining without ticks means the player quits before the sandbox is ready; a later join
        // must not find op left over from it.
        join("alice");
        server.quit("alice");
        server.tick(101);
        assertFalse(server.join("alice", "127.0.0.3").isOp());
    }

    @Test
    void rejoinAfterTheDelayIsLetIn() throws Exception {
        start("antibot.verification-mode", "none");
        joinSandbox("alice");
        server.quit("alice");
        // Exactly 100 ticks, five seconds, is long enough for the rejoin wait.
        server.tick(100);
        Player alice = joinSandbox("alice");
        assertTrue(alice.isOnline());
        assertEquals(sandboxName(alice), alice.getWorld().getName());
    }
}
