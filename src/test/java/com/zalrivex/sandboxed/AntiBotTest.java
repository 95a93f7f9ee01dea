/*
 * Exercises the anti-bot checks run on join before a player reaches a sandbox: the join limits per
 * address, and the PIN, gui and gravity verification modes with their timeouts. While being
 * checked, a player waits in sandbox_limbo and cannot chat, run commands, interact or move
 * sideways. The player is moved to the sandbox a couple of ticks after passing. Time is advanced
 * with server.tick, twenty ticks to a second, except where a test sleeps.
 */
package com.zalrivex.sandboxed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class AntiBotTest extends PluginTestBase {

    @Test
    void joinResetsPlayerLogsAndLimitsJoinsPerIp() throws Exception {
        // The active-connection limit is raised to 9 so that only the join-rate limit applies;
        // under the other defaults, the fourth join from one address within the window is kicked.
        start("antibot.verification-mode", "none", "antibot.rate-limit.max-active-connections-per-ip", 9);
        Player alice = join("alice");
        // The joining player is restored to full health, food and saturation, and a line with
        // UUID, name and address is written to players.log.
        assertTrue(server.show("alice").contains("health 20.0, food 20, saturation 20.0"));
        assertTrue(readLog().contains(alice.getUniqueId() + " - alice - 127.0.0.2 joined at "));
        join("bob");
        join("carol");
        assertFalse(join("dave").isOnline());
        assertOut("[dave] kicked: Too many joins from your address.");
    }

    @Test
    void joinRateWindowLetsJoinsThroughAfterIt() throws Exception {
        start("antibot.verification-mode", "none", "antibot.rate-limit.max-joins-per-ip", 1,
            "antibot.rate-limit.time-window-seconds", 1);
        join("alice");
        assertFalse(join("bob").isOnline());
        // The wait is in real time, not ticks, because the test expects the window to be measured
        // by the clock; 1.1 s clears the 1-second window.
        Thread.sleep(1100);
        assertTrue(join("carol").isOnline());
    }

    @Test
    void moreThanMaxActiveConnectionsPerIpIsKicked() throws Exception {
        start("antibot.verification-mode", "none");
        join("alice");
        assertTrue(join("bob").isOnline());
        assertFalse(join("carol").isOnline());
        assertOut("[carol] kicked: Too many players are connected from your address.");
        assertTrue(server.join("dave", "127.0.0.3").isOnline());
    }

    @Test
    void pinInChatPassesAndMissingPinIsKicked() throws Exception {
        start();
        Player alice = join("alice");
        // After 21 ticks the action bar has counted down from 15s to 14s, so the check starts with
        // 15 seconds.
        server.tick(21);
        String pin = pinOf("alice");
        assertOut("[alice action bar] [PIN] Enter the code " + pin + " | Time remaining: 15s");
        assertOut("[alice action bar] [PIN] Enter the code " + pin + " | Time remaining: 14s");
        assertEquals("sandbox_limbo", alice.getWorld().getName());
        // The PIN is sent with spaces around it, which are ignored, and the chat line itself is
        // not broadcast.
        server.chat("alice", " " + pin + " ");
        assertOut("[alice] Verification passed!");
        assertFalse(out().contains("<alice>"));
        server.tick(2);
        assertEquals(sandboxName(alice), alice.getWorld().getName());

        Player bob = join("bob");
        // Fifteen seconds without a PIN end the check with a kick.
        server.tick(15 * 20);
        assertFalse(bob.isOnline());
        assertOut("[bob] kicked: You did not enter the PIN in time.");
    }

    @Test
    void rejoinDuringPinCheckIsNotEndedByTheEarlierTimeout() throws Exception {
        start();
        join("alice");
        server.quit("alice");
        // Six seconds away is longer than the 5-second rejoin wait. The second join's ten seconds
        // bring the total to 16, past the first check's 15-second limit, yet the new check, with
        // its new PIN, still passes.
        server.tick(6 * 20);
        join("alice");
        server.tick(10 * 20);
        server.chat("alice", pinOf("alice"));
        assertOut("[alice] Verification passed!");
    }

    @Test
    void wrongPinIsRefusedThenRightPinPasses() throws Exception {
        start();
        join("alice");
        // Picks a four-digit string that is sure to differ from the real PIN.
        server.chat("alice", "0000".equals(pinOf("alice")) ? "1111" : "0000");
        assertOut("[alice] Wrong PIN. Try again.");
        assertFalse(out().contains("Verification passed"));
        server.chat("alice", pinOf("alice"));
        assertOut("[alice] Verification passed!");
    }

    /**
     * Scans the top row for the player head and fails the test if none is there.
     */
    private int headSlot(Inventory inventory) {
        for (int slot = 0; slot < 9; slot++)
            if (inventory.getItem(slot) != null && inventory.getItem(slot).getType() == Material.PLAYER_HEAD)
                return slot;
        throw new AssertionError("no head in " + inventory);
    }

    @Test
    void clickOnHeadPassesGuiAndNoClickIsKicked() throws Exception {
        start("antibot.verification-mode", "gui");
        Player alice = join("alice");
        assertOut("[alice] Click the head in the menu to continue.");
        // The menu opens a tick or two after the join, so the ticks come before the open inventory
        // is read.
        server.tick(2);
        Inventory gui = alice.getOpenInventory();
        assertNotNull(gui);
        assertEquals("sandbox_limbo", alice.getWorld().getName());
        // The click is cancelled so the head is not taken, and the menu is closed once the check
        // passes.
        server.click("alice", headSlot(gui));
        assertOut("click of alice on slot " + headSlot(gui) + " was cancelled");
        assertOut("[alice] Verification passed!");
        assertNull(alice.getOpenInventory());

        Player bob = join("bob");
        server.tick(15 * 20);
        assertFalse(bob.isOnline());
        assertOut("[bob] kicked: You did not click the head in time.");
    }

    @Test
    void rejoinDuringGuiCheckIsNotEndedByTheEarlierTimeout() throws Exception {
        start("antibot.verification-mode", "gui");
        join("alice");
        server.quit("alice");
        server.tick(6 * 20);
        Player alice = join("alice");
        server.tick(10 * 20);
        server.click("alice", headSlot(alice.getOpenInventory()));
        assertOut("[alice] Verification passed!");
    }

    @Test
    void clickBesideHeadIsCancelledWithoutPassing() throws Exception {
        start("antibot.verification-mode", "gui");
        Player alice = join("alice");
        server.tick(2);
        // The slot to the right of the head, wrapping from 8 back to 0.
        int beside = (headSlot(alice.getOpenInventory()) + 1) % 9;
        server.click("alice", beside);
        assertOut("click of alice on slot " + beside + " was cancelled");
        assertFalse(out().contains("Verification passed"));
    }

    @Test
    void landingPassesGravityCheck() throws Exception {
        start("antibot.verification-mode", "gravity");
        Player alice = join("alice");
        server.tick(1);
        // The player is lifted to 75, ten blocks above the spawn height of 65, and passes by
        // falling back to the ground.
        assertEquals(75.0, alice.getLocation().getY());
        server.move("alice", 0, 65, 0);
        server.tick(40);
        assertOut("[alice] Verification passed!");
        server.tick(2);
        assertEquals(sandboxName(alice), alice.getWorld().getName());
    }

    @Test
    void gravityPassLineIsMinYAndTimeoutIsTheConfiguredOne() throws Exception {
        start("antibot.verification-mode", "gravity");
        Player alice = join("alice");
        join("bob");
        server.tick(1);
        // alice stops just above 71.5 and bob just below it, so the pass line lies between them.
        // Only bob passes, and alice is kicked on the hundredth tick after joining (1 + 98 + 1).
        server.move("alice", 0, 71.55, 0);
        server.move("bob", 0, 71.45, 0);
        server.tick(98);
        assertOut("[bob] Verification passed!");
        assertFalse(out().contains("[alice] Verification passed!"));
        assertTrue(alice.isOnline());
        server.tick(1);
        assertOut("[alice] kicked: You did not pass the verification.");
    }

    @Test
    void noCheckOrUnknownModeGoesStraightToSandbox() throws Exception {
        start("antibot.verification-mode", "Sideways");
        Player alice = join("alice");
        // The mode is lower-cased before it is matched, and an unknown mode is logged and then
        // treated like no check.
        assertOut("[Sandboxed] Invalid verification mode: sideways.");
        server.tick(2);
        assertEquals(sandboxName(alice), alice.getWorld().getName());
    }

    @Test
    void verifyingPlayerIsLockedButMayFall() throws Exception {
        start("antibot.verification-mode", "gravity");
        Player alice = join("alice");
        server.tick(1);
        server.chat("alice", "hello");
        assertOut("chat of alice was cancelled");
        server.command("alice", "/help");
        assertOut("[alice] Finish the verification first.");
        assertOut("command of alice was cancelled");
        server.interact("alice");
        assertOut("interaction of alice was cancelled");
        // A sideways move is cancelled, but falling straight down is let through so that the
        // gravity check can work.
        server.move("alice", 1, 75, 0);
        assertOut("move of alice was cancelled");
        server.open("alice");
        assertOut("alice opening Chest was cancelled");
        server.move("alice", 0, 73, 0);
        assertEquals(73.0, alice.getLocation().getY());
    }
}
