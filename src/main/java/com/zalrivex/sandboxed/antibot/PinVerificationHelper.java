package com.zalrivex.sandboxed.antibot;

import com.zalrivex.sandboxed.utils.text.TextHandler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Listens to chat during PIN verification to intercept the player's input.
 */
public class PinVerificationHelper implements Listener {

    // Players awaiting PIN input, mapped to the PIN they must type
    public static final Map<UUID, String> expecting = new ConcurrentHashMap<>();
    private final AntiBotManager antiBot;

    public PinVerificationHelper(AntiBotManager antiBot) {
        this.antiBot = antiBot;
    }

    /**
     * Chat events can fire off the main thread, which is why the map is a ConcurrentHashMap; chat
     * from players not in the map passes through untouched.
     */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        if (!expecting.containsKey(uuid)) return;

        // Cancel chat so the PIN is not broadcast, then check it
        event.setCancelled(true);
        String expected = expecting.get(uuid);
        // Surrounding spaces are ignored, but the match is exact and case-sensitive.
        String input = event.getMessage().trim();

        if (input.equals(expected)) {
            // The entry is removed before completing, so later messages are no longer swallowed as
            // PIN attempts.
            expecting.remove(uuid);
            antiBot.completePinVerification(uuid, player);
        } else {
            // A wrong PIN keeps the entry, so the player's next message is checked again.
            TextHandler.get().sendMessage(player, "messages.pin-verification-incorrect");
        }
    }
}
