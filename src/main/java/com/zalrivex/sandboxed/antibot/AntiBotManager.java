/*
 * Decides what happens to a joining player: handleNewPlayer applies a per-IP join rate limit and a
 * cap on simultaneous connections, then verifyPlayer picks a check from antibot.verification-mode.
 * The gravity, PIN and GUI checks add the player's id to the shared verifying set, move the player
 * to the sandbox_limbo world, and schedule tasks that end in ServerListener.handleVerified or in a
 * kick. In the PIN and GUI checks, removing the id from verifying settles the outcome: whichever
 * of success or timeout removes it first acts, and the other finds it gone and does nothing.
 * AntiBotHelper reads this state through isBeingVerified and getGuiInventory.
 */
package com.zalrivex.sandboxed.antibot;

import com.zalrivex.sandboxed.Sandboxed;
import com.zalrivex.sandboxed.listeners.ServerListener;
import com.zalrivex.sandboxed.utils.ConfigHandler;
import com.zalrivex.sandboxed.utils.text.TextHandler;
import com.zalrivex.sandboxed.utils.text.legacy.LegacyLoggingUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class AntiBotManager {

    private final Plugin plugin;

    /**
     * Join times in milliseconds per IP address string, pruned to the configured window on each
     * new join from that address.
     */
    private final Map<String, List<Long>> ipJoinMap = new ConcurrentHashMap<>();

    /**
     * Ids of players whose check is still running; membership here is what makes AntiBotHelper
     * lock a player down.
     */
    private final Set<UUID> verifying = ConcurrentHashMap.newKeySet();

    /**
     * PIN timeout tasks and countdown action-bar tasks per player, kept so a completed check or a
     * new session can cancel them.
     */
    private final Map<UUID, BukkitTask> pinTasks = new ConcurrentHashMap<>();
    private final Map<UUID, BukkitTask> actionBarTasks = new ConcurrentHashMap<>();

    /**
     * The GUI built for each player in GUI mode and its timeout task; the inventory is dropped
     * when the check ends by success or by timeout.
     */
    private final Map<UUID, Inventory> guiInventories = new ConcurrentHashMap<>();
    private final Map<UUID, BukkitTask> guiTimeoutTasks = new ConcurrentHashMap<>();

    /**
     * Base64 text that applySkullTexture decodes as JSON in order to read its url field.
     */
    private static final String SKULL_TEXTURE = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTc5YTVjOTVlZTE3YWJmZWY0NWM4ZGMyMjQxODk5NjQ5NDRkNTYwZjE5YTQ0ZjE5ZjhhNDZhZWYzZmVlNDc1NiJ9fX0=";

    public AntiBotManager(Sandboxed plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void handleNewPlayer(Player player) {
        // requireNonNull throws if the player has no socket address, so the checks below never run
        // with a null address.
        String ip = Objects.requireNonNull(player.getAddress()).getAddress().getHostAddress();
        long now = System.currentTimeMillis();

        /* Per-IP join rate-limit */
        int maxJoins = ConfigHandler.getInt("antibot.rate-limit.max-joins-per-ip", 3);
        int window = ConfigHandler.getInt("antibot.rate-limit.time-window-seconds", 60);

        List<Long> joins = ipJoinMap.computeIfAbsent(ip, k -> new ArrayList<>());
        // Entries older than the window are dropped: with window 60 and joins at 0 s, 10 s and 20
        // s, a join at 70 s drops the 0 s entry (70 s old) but keeps 10 s (exactly 60 s, not
        // more), leaving two.
        joins.removeIf(t -> now - t > window * 1000L);

        // An emptied list is removed from the map here and put back by the put below when the join
        // is accepted.
        if (joins.isEmpty()) {
            ipJoinMap.remove(ip);
        }

        // With the default of 3, a fourth join inside the window is kicked and is not recorded, so
        // refused attempts do not lengthen the block.
        if (joins.size() >= maxJoins) {
            player.kickPlayer(ChatColor.translateAlternateColorCodes('&', LegacyLoggingUtils.getMessage("messages.antibot-too-many-joins")));
            return;
        }
        joins.add(now);
        ipJoinMap.put(ip, joins);

        /* Simultaneous connections per IP */
        int maxActiveConnections = ConfigHandler.getInt("antibot.rate-limit.max-active-connections-per-ip", 2);
        // Counts online players whose address string equals this one, skipping any player with no
        // address.
        long activeConnections = Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.getAddress() != null)
                .filter(p -> p.getAddress().getAddress().getHostAddress().equals(ip))
                .count();
        // The test is strictly greater, so with the default of 2 a third counted connection is
        // kicked.
        if (activeConnections > maxActiveConnections) {
            player.kickPlayer(ChatColor.translateAlternateColorCodes('&', LegacyLoggingUtils.getMessage("messages.antibot-too-many-active-connections")));
            return;
        }

        /* Verification */
        verifyPlayer(player);
    }

    /* Verification */

    public void verifyPlayer(Player player) {
        // The mode is lower-cased, so config casing does not matter; "none" and any unknown mode
        // let the player through at once, the unknown one after a log line.
        String mode = ConfigHandler.getString("antibot.verification-mode", "pin").toLowerCase();
        plugin.getLogger().info("[Sandboxed·AntiBot] verification-mode = " + mode);

        switch (mode) {
            case "none" -> ServerListener.getInstance().handleVerified(player);
            case "gravity" -> startGravityCheck(player);
            case "pin" -> startPinVerification(player);
            case "gui" -> startGuiVerification(player);
            default -> {
                TextHandler.get().logTranslated("messages.invalid-verification-mode", mode);
                ServerListener.getInstance().handleVerified(player);
            }
        }
    }

    /* Verification with Gravity */

    private void startGravityCheck(Player player) {
        // Each check needs the sandbox_limbo world loaded; without it the player is kicked rather
        // than let through.
        World limbo = Bukkit.getWorld("sandbox_limbo");
        if (limbo == null) {
            player.kickPlayer(ChatColor.translateAlternateColorCodes('&', LegacyLoggingUtils.getMessage("messages.limbo-not-found")));
            return;
        }

        double startHeight  = ConfigHandler.getDouble("antibot.gravity-verification.start-height", 10.0);
        int    timeout      = ConfigHandler.getInt("antibot.gravity-verification.timeout-seconds", 3);
        double minYDelta    = ConfigHandler.getDouble("antibot.gravity-verification.min-y-delta", 3.5);

        UUID uuid = player.getUniqueId();
        // Start and pass line derive from the spawn: spawn Y 64 with start-height 10 puts the
        // player at 74, and min-y-delta 3.5 sets minY to 70.5.
        Location start = limbo.getSpawnLocation().clone().add(0, startHeight, 0);
        double minY = start.getY() - minYDelta;

        // The id is added before the scheduled teleport runs, so AntiBotHelper already restricts
        // the player in between.
        verifying.add(uuid);
        Bukkit.getScheduler().runTask(plugin, () -> player.teleport(start));

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Ends without any action once the id has left verifying, whatever removed it.
                if (!verifying.contains(uuid)) {
                    cancel();
                    return;
                }
                // A player who leaves mid-check is dropped from verifying without being verified
                // or kicked.
                if (!player.isOnline()) {
                    verifying.remove(uuid);
                    cancel();
                    return;
                }

                Location loc = player.getLocation();
                // The block below is looked up on a copy, so the minY comparison sees the real Y.
                boolean onGround = !loc.clone().subtract(0, .1, 0).getBlock().isPassable();

                // The check passes when the player stands on a non-passable block or has dropped
                // below minY; staying above both until the counter runs out leads to the kick
                // below.
                if (onGround || loc.getY() < minY) {
                    verifying.remove(uuid);
                    TextHandler.get().sendMessage(player, "messages.verification-passed");
                    ServerListener.getInstance().handleVerified(player);
                    cancel();
                    return;
                }

                // The counter rises by 2 ticks per run, since runs come every 2 ticks after a
                // 40-tick delay. With timeout 3 the kick comes 3 s after that delay.
                ticks += 2;
                if (ticks > timeout * 20) {
                    verifying.remove(uuid);
                    player.kickPlayer(ChatColor.translateAlternateColorCodes('&', LegacyLoggingUtils.getMessage("messages.verification-failed")));
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 40L, 2L);
    }

    /* Verification with PIN */

    private void startPinVerification(Player player) {
        World limbo = Bukkit.getWorld("sandbox_limbo");
        if (limbo == null) {
            player.kickPlayer(ChatColor.translateAlternateColorCodes('&', LegacyLoggingUtils.getMessage("messages.limbo-not-found")));
            return;
        }

        /* Generate a 4-digit PIN */
        String pin = String.format("%04d", new Random().nextInt(10_000));
        int timeout = ConfigHandler.getInt("antibot.pin-verification.timeout-seconds", 15);
        String actionBarFormat = ConfigHandler.getString("antibot.pin-verification.actionbar-format",
                "&f[PIN] Enter the code &x&F&F&8&C&0&0%pin% &f| Time remaining: &x&F&F&8&C&0&0%time%s");

        UUID uuid = player.getUniqueId();
        verifying.add(uuid);
        // The expected PIN is stored under the player's id in PinVerificationHelper.expecting and
        // removed there again on timeout or completion.
        PinVerificationHelper.expecting.put(uuid, pin);

        /* Instructions */

        TextHandler.get().sendMessage(player, "messages.pin-verification-instructions", pin);

        Location spawn = limbo.getSpawnLocation().clone();
        // Unlike the gravity check, the player is placed at a fixed Y of 65 and teleported
        // directly within this call.
        spawn.setY(65);
        player.teleport(spawn);

        BukkitRunnable barRunnable = new BukkitRunnable() {
            // Counts down once per run; runs start at once and repeat every 20 ticks, so with
            // timeout 15 the bar shows 15 down to 1 and the task stops itself on the next run.
            int secondsLeft = timeout;

            @Override public void run() {
                // The bar ends itself once the player leaves or the id is no longer pending, which
                // is how completePinVerification stops it without cancelling it directly.
                if (!player.isOnline() || !verifying.contains(uuid)) { cancel(); actionBarTasks.remove(uuid); return; }
                if (secondsLeft <= 0) { cancel(); actionBarTasks.remove(uuid); return; }

                String text = actionBarFormat
                        .replace("%pin%", pin)
                        .replace("%time%", String.valueOf(secondsLeft));
                text = ChatColor.translateAlternateColorCodes('&', text);

                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(text));
                secondsLeft--;
            }
        };
        BukkitTask barTask = barRunnable.runTaskTimer(plugin, 0L, 20L);
        actionBarTasks.put(uuid, barTask);

        /* Time to  complete it */
        BukkitTask timeoutTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // remove returns true only while the id is still pending, so a player who already
            // passed is not kicked; the task entries below are cleared either way.
            if (verifying.remove(uuid)) {
                PinVerificationHelper.expecting.remove(uuid);
                player.kickPlayer(ChatColor.translateAlternateColorCodes('&', LegacyLoggingUtils.getMessage("messages.pin-verification-failed")));
            }
            pinTasks.remove(uuid);
            BukkitTask t = actionBarTasks.remove(uuid);
            if (t != null) {
                t.cancel();
            }
        }, timeout * 20L);
        // A timeout left from an earlier session of the same player is cancelled, so it cannot
        // end this one.
        BukkitTask earlierTimeout = pinTasks.put(uuid, timeoutTask);
        if (earlierTimeout != null)
            earlierTimeout.cancel();
    }

    public void completePinVerification(UUID uuid, Player player) {
        // A false result means the timeout or an earlier call already settled the check, so
        // repeated calls do nothing.
        if (verifying.remove(uuid)) {
            PinVerificationHelper.expecting.remove(uuid);
            BukkitTask task = pinTasks.remove(uuid);
            if (task != null) {
                task.cancel();
            }
            TextHandler.get().sendMessage(player, "messages.verification-passed");
            ServerListener.getInstance().handleVerified(player);
        }
    }

    /* Verification with GUI */

    public Inventory getGuiInventory(UUID uuid) {
        // Null when the player is not in GUI mode or the check has ended; AntiBotHelper relies on
        // this to ignore other players and inventories.
        return guiInventories.get(uuid);
    }

    private void startGuiVerification(Player player) {
        World limbo = Bukkit.getWorld("sandbox_limbo");
        if (limbo == null) {
            player.kickPlayer(ChatColor.translateAlternateColorCodes('&', LegacyLoggingUtils.getMessage("messages.limbo-not-found")));
            return;
        }

        UUID uuid = player.getUniqueId();
        verifying.add(uuid);

        TextHandler.get().sendMessage(player, "messages.gui-verification-instructions");

        /* GUI */

        int size = ConfigHandler.getInt("antibot.gui-verification.inventory-size", 9);
        String rawTitle = ConfigHandler.getString("antibot.gui-verification.title",
                "&x&F&F&8&C&0&0S&x&F&F&7&B&0&8a&x&F&E&6&A&1&0n&x&F&E&5&9&1&8d&x&F&D&4&8&2&0b&x&F&D&3&7&2&8o&x&F&C&2&6&3&0x&x&F&C&1&5&3&8e&x&F&B&0&4&4&0d &x&F&F&8&C&0&0Verification");
        String title = ChatColor.translateAlternateColorCodes('&', rawTitle);

        // The inventory has no holder; AntiBotHelper recognises it by comparing with the stored
        // reference, not by its title.
        Inventory inv = Bukkit.createInventory(null, size, title);

        /* Skull */

        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();
        assert meta != null;
        meta.setDisplayName(ChatColor.GREEN + "Click me!");
        applySkullTexture(meta);
        skull.setItemMeta(meta);

        // The head goes into one random slot from 0 to size-1, so its position changes between
        // sessions.
        int slot = new Random().nextInt(size);
        inv.setItem(slot, skull);

        // Stored before the teleport is scheduled, so AntiBotHelper.onTeleport finds the inventory
        // when the player arrives in sandbox_limbo.
        guiInventories.put(uuid, inv);

        /* Teleport */

        Location spawn = limbo.getSpawnLocation().clone();
        spawn.setY(65);
        // Arrival in sandbox_limbo is what makes AntiBotHelper open the stored inventory a tick
        // later.
        Bukkit.getScheduler().runTask(plugin, () -> player.teleport(spawn));

        /* Timeout */

        int timeout = ConfigHandler.getInt("antibot.gui-verification.timeout-seconds", 15);
        BukkitTask t = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // As with the PIN timeout, only a still-pending player is kicked, and the inventory is
            // dropped with them.
            if (verifying.remove(uuid)) {
                guiInventories.remove(uuid);
                player.kickPlayer(ChatColor.translateAlternateColorCodes('&', LegacyLoggingUtils.getMessage("messages.gui-verification-failed")));
            }
            guiTimeoutTasks.remove(uuid);
        }, timeout * 20L);
        // Any timeout left registered from an earlier GUI session of this player is cancelled, so
        // it cannot close the new session early.
        BukkitTask earlierTimeout = guiTimeoutTasks.put(uuid, t);
        if (earlierTimeout != null)
            earlierTimeout.cancel();
    }

    /** Llamado desde AntiBotHelper cuando el jugador hace clic en la calavera correcta */
    public void completeGuiVerification(UUID uuid, Player player) {
        // Removing the id first means a second head click, or a timeout in the same tick, finds
        // nothing pending.
        if (!verifying.remove(uuid)) return; // ya no pending

        /* Close GUI */
        player.closeInventory();

        /* Cancel timeout */
        BukkitTask t = guiTimeoutTasks.remove(uuid);
        // The cancelled timeout would otherwise still run later, though it would find the id gone
        // and do nothing.
        if (t != null) {
            t.cancel();
        }

        /* Remove GUI */
        guiInventories.remove(uuid);

        TextHandler.get().sendMessage(player, "messages.verification-passed");
        ServerListener.getInstance().handleVerified(player);
    }

    public boolean isBeingVerified(UUID uuid) {
        return verifying.contains(uuid);
    }

    private void applySkullTexture(SkullMeta meta) {
        try {
            String json = new String(Base64.getDecoder().decode(SKULL_TEXTURE), StandardCharsets.UTF_8);
            // The search string `"url":"` is seven characters long, so adding 7 moves the index to
            // the first character of the value, and j is the next quote that closes it.
            int i = json.indexOf("\"url\":\"") + 7;
            int j = json.indexOf('"', i);
            String skinUrl = json.substring(i, j);

            /* Generate a unique UUID for the profile */
            PlayerProfile profile = Bukkit.createPlayerProfile(UUID.randomUUID(), null);
            PlayerTextures textures = profile.getTextures();
            textures.setSkin(new URI(skinUrl).toURL());
            profile.setTextures(textures);
            meta.setOwnerProfile(profile);
        } catch (Exception e) {
            // Any exception from decoding, parsing or the URL is logged as a warning and the head
            // stays untextured, so the GUI still works.
            plugin.getLogger().warning("Error applying skull texture: " + e.getMessage());
        }
    }
}
