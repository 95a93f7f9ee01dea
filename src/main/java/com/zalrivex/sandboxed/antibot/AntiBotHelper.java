/*
 * Confines players while AntiBotManager marks them as being verified: chat, commands, block or
 * item interaction and horizontal movement are cancelled, and only the player's verification
 * inventory may be opened. It also drives the GUI check: a teleport into the sandbox_limbo world
 * opens the stored inventory one tick later, and a click on a player head inside it reports
 * success back to the manager. Every decision reads the manager's state by player id, so the
 * listener keeps no state of its own.
 */
package com.zalrivex.sandboxed.antibot;

import com.zalrivex.sandboxed.utils.text.TextHandler;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;

public class AntiBotHelper implements Listener {

    private final AntiBotManager antiBot;

    public AntiBotHelper(AntiBotManager antiBot) {
        this.antiBot = antiBot;
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        if (antiBot.isBeingVerified(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (antiBot.isBeingVerified(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            // Commands are answered with a message, while chat is dropped silently.
            TextHandler.get().sendMessage(event.getPlayer(), "messages.antibot-verification-in-progress");
        }
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player p = event.getPlayer();
        if (antiBot.isBeingVerified(p.getUniqueId())) {
            assert event.getTo() != null;
            // Only X and Z changes are cancelled; vertical movement and head rotation stay free,
            // which lets a player fall during the gravity check.
            if (event.getFrom().getX() != event.getTo().getX() || event.getFrom().getZ() != event.getTo().getZ()) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (antiBot.isBeingVerified(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        Player p = event.getPlayer();

        assert event.getTo() != null;
        // Teleports into any other world are ignored, and the lookup below returns null for
        // players not in GUI mode, so other checks are unaffected.
        if (!"sandbox_limbo".equals(Objects.requireNonNull(event.getTo().getWorld()).getName())) {
            return;
        }

        UUID uuid = p.getUniqueId();

        Inventory inv = antiBot.getGuiInventory(uuid);
        if (inv == null) return;

        // Open inventory
        Bukkit.getScheduler().runTaskLater(antiBot.getPlugin(), () -> {
            if (p.isOnline() && antiBot.isBeingVerified(uuid)) {
                p.openInventory(inv);
            }
        }, 1L);
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player p)) {
            return;
        }

        UUID uuid = p.getUniqueId();

        if (!antiBot.isBeingVerified(uuid)) {
            return;
        }

        // Allow the GUI of verification
        Inventory gui = antiBot.getGuiInventory(uuid);
        // The event inventory is compared with the one the manager built for this player, so a
        // player under verification can open that GUI and nothing else.
        if (gui != null && event.getInventory().equals(gui)) {
            return;
        }

        // Block any other inventory
        event.setCancelled(true);
    }

    @EventHandler
    public void onGuiClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player p)) {
            return;
        }

        UUID uuid = p.getUniqueId();

        Inventory gui = antiBot.getGuiInventory(uuid);
        if (gui == null || !event.getInventory().equals(gui)) {
            return;
        }

        // Lock slots to avoid take over
        event.setCancelled(true);

        // The GUI holds a single head, so any click on a player head counts as the right choice;
        // completeGuiVerification ignores repeats once the player is no longer pending.
        if (event.getCurrentItem() != null &&
                event.getCurrentItem().getType() == Material.PLAYER_HEAD) {
            antiBot.completeGuiVerification(uuid, p);
        }
    }
}
