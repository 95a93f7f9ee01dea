/*
 * Runs a timed, per-player copy of a template world and tracks each session's world name,
 * countdown task, boss bar and sidebar in maps keyed by player UUID. A join resets the player and
 * turns away anyone still inside the rejoin delay. Admins, meaning names in the "admins" list, get
 * the main world with an unlimited tab-list timer; everyone else gets a line in players.log and is
 * passed to the AntiBotManager. handleVerified copies the template off the main thread, loads the
 * copy on the main thread, moves the player there and starts a once-a-second countdown that
 * refreshes the boss bar, sidebar and tab list until it kicks the player. Quitting or running out
 * of time leads to deleteWorld, which drops the session's entries, unloads the world and deletes
 * its folder, while joins, leaves and op commands are also reported to a Discord webhook or
 * filtered against a block list.
 */
package com.zalrivex.sandboxed.listeners;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalrivex.sandboxed.antibot.AntiBotManager;
import com.zalrivex.sandboxed.utils.ConfigHandler;
import com.zalrivex.sandboxed.utils.text.TextHandler;
import com.zalrivex.sandboxed.utils.text.legacy.LegacyLoggingUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.jetbrains.annotations.NotNull;

public class ServerListener implements Listener {
    /**
     * Set to the most recently constructed listener; null until the constructor has run once.
     */
    private static ServerListener instance;
    private final AntiBotManager antiBotManager;
    private final Plugin plugin;
    private final File logFile;
    /**
     * Maps a player to the name of their sandbox world. An entry is added only once the world is
     * loaded and the player moved in, and deleteWorld removes it, so a present entry marks a live
     * session for the respawn and world-change handlers.
     */
    private final Map<UUID, String> playerWorlds = new ConcurrentHashMap<>();
    /**
     * Countdown tasks started by startWorldTimer; deleteWorld removes and cancels them.
     */
    private final Map<UUID, BukkitTask> timers = new ConcurrentHashMap<>();
    /**
     * Holds both session boss bars and the admin boss bar from onJoin; onQuit and deleteWorld each
     * remove and clear from it, whichever runs first.
     */
    private final Map<UUID, BossBar> bossBars = new ConcurrentHashMap<>();
    /**
     * Latest sidebar objective per player, replaced on every timer tick; onQuit uses its presence
     * to decide whether to give the player a fresh scoreboard.
     */
    private final Map<UUID, Objective> scoreboards = new ConcurrentHashMap<>();
    /**
     * UUIDs that quit within the last settings.rejoin-delay-seconds, filled by onQuit and emptied
     * by a delayed task; onJoin kicks anyone in it.
     */
    private final Set<UUID> recentlyLeft = Collections.synchronizedSet(new HashSet<>());
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Turns MiniMessage components into '&' legacy text, writing hex colors as '&x' followed by
     * six '&'-prefixed digits, which ChatColor.translateAlternateColorCodes later turns into
     * section-sign codes the client reads.
     */
    private final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.builder()
        .character('&')
        .hexColors()
        .useUnusualXRepeatedCharacterHexFormat()
        .build();

    /**
     * Takes the plugin from the AntiBotManager and makes sure the data folder and players.log
     * exist. Failures are only logged, so construction always completes and later writes to the
     * log report their own errors.
     */
    public ServerListener(AntiBotManager antiBotManager) {
        this.antiBotManager = antiBotManager;
        this.plugin = antiBotManager.getPlugin();
        instance = this;
        this.logFile = new File(plugin.getDataFolder(), "players.log");
        try {
            File df = plugin.getDataFolder();
            // The folder is created only when absent, and a false result from mkdirs is logged
            // rather than thrown.
            if (!df.exists() && !df.mkdirs())
                TextHandler.get().logTranslated("plugin.data-folder-error");
            if (!logFile.exists() && !logFile.createNewFile())
                TextHandler.get().logTranslated("plugin.log-file-error");
        } catch (IOException ex) {
            TextHandler.get().logTranslated("plugin.log-file-creation-error", ex.getMessage());
        }
    }

    public static ServerListener getInstance() {
        return instance;
    }

    public Map<UUID, String> getPlayerWorlds() {
        return playerWorlds;
    }

    /**
     * Matches the exact, case-sensitive player name against the configured admins list; a null
     * player is never an admin.
     */
    public boolean isAdmin(Player player) {
        if (player == null)
            return false;
        return ConfigHandler.getStringList("admins").contains(player.getName());
    }

    @EventHandler
    public void onJoin(@NotNull PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Every joining player, admin or not, starts with empty inventory and armor slots and full
        // health, food and saturation before any other check.
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[4]);
        player.setHealth(20);
        player.setFoodLevel(20);
        player.setSaturation(20f);

        // A player who quit less than the rejoin delay ago is messaged and kicked, and none of the
        // later setup runs for them.
        if (recentlyLeft.contains(uuid)) {
            int delay = ConfigHandler.getInt("settings.rejoin-delay-seconds", 5);
            TextHandler.get().sendMessage(player, "messages.rejoin-delay", delay);
            player.kickPlayer(ChatColor.translateAlternateColorCodes('&',
                LegacyLoggingUtils.getMessage("messages.rejoin-delay", delay)));
            return;
        }

        boolean isAdmin = isAdmin(player);
        // Admins get no sandbox: the first loaded world is set to morning with clear weather, they
        // go to its spawn, and they get a boss bar, a tab list showing "∞" for the timer and a
        // join webhook marked admin true. The return at the end skips players.log and the anti-bot
        // step.
        if (isAdmin) {
            Objects.requireNonNull(Bukkit.getWorlds().getFirst()).setTime(1000);
            Objects.requireNonNull(Bukkit.getWorlds().getFirst()).setStorm(false);
            Objects.requireNonNull(Bukkit.getWorlds().getFirst()).setThundering(false);
            Objects.requireNonNull(Bukkit.getWorlds().getFirst()).setClearWeatherDuration(12000);
            TextHandler.get().sendMessage(player, "messages.admin-welcome");
            player.teleport(Objects.requireNonNull(Bukkit.getWorlds().getFirst()).getSpawnLocation());

            String adminBossText = ConfigHandler.getString("visuals.admin-bossbar", "Admin Session");
            String adminBarColorName = ConfigHandler.getString("visuals.admin-bossbar-color", "RED");
            // An unknown color name makes BarColor.valueOf throw IllegalArgumentException, which
            // ends this handler before the bar exists.
            BarColor adminBarColor = BarColor.valueOf(adminBarColorName.toUpperCase());
            BossBar adminBar = Bukkit.createBossBar(
                adminBossText,
                adminBarColor,
                BarStyle.SOLID
            );
            adminBar.addPlayer(player);
            adminBar.setVisible(true);
            // Stored under the player so onQuit removes the admin bar the same way as a session
            // bar.
            bossBars.put(uuid, adminBar);

            if (ConfigHandler.getBoolean("visuals.enable-tablist", true)) {
                String headerStr = ConfigHandler.getString("visuals.tablist-header", "<gradient:#FF8C00:#FB0440>Welcome to Sandboxed</gradient>\n\n<gray>User:</gray> %player%");
                String footerStr = ConfigHandler.getString("visuals.tablist-footer", "<gray>World:</gray> %world% | <gray>Time Left:</gray> %timer%");

                headerStr = headerStr.replace("%player%", player.getName());
                footerStr = footerStr.replace("%world%", Objects.requireNonNull(Bukkit.getWorlds().getFirst()).getName())
                    .replace("%timer%", "∞");

                Component headerC = miniMessage.deserialize(headerStr);
                Component footerC = miniMessage.deserialize(footerStr);

                // Same MiniMessage-to-legacy path as setupTablist, but with the first world's name
                // and no countdown.
                String headerLegacy = legacySerializer.serialize(headerC);
                String footerLegacy = legacySerializer.serialize(footerC);

                player.setPlayerListHeaderFooter(ChatColor.translateAlternateColorCodes('&', headerLegacy),
                    ChatColor.translateAlternateColorCodes('&', footerLegacy));
            }

            String ip = Objects.requireNonNull(player.getAddress()).getAddress().getHostAddress();
            String date = new Date().toString();
            sendDiscordWebhookEmbed(
                ConfigHandler.getString("discord.discord-join-title", "🟢 %player% joined the test server").replace("%player%", player.getName()),
                ConfigHandler.getString("discord.discord-join-description", "**IP:** %ip%\n**Admin:** %admin%\n**Date:** %date%").replace("%ip%", ip).replace("%admin%", String.valueOf(true)).replace("%date%", date),
                ConfigHandler.getString("discord.discord-join-color", "65280")
            );
            return;
        }

        // One line per join, shaped like "<uuid> - <name> - <ip> joined at <date>", appended so
        // earlier entries stay.
        String logEntry = uuid + " - " + player.getName() + " - " +
            Objects.requireNonNull(player.getAddress()).getAddress().getHostAddress() +
            " joined at " + new Date() + "\n";

        // A write failure is logged and the join still continues to the anti-bot step.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(logEntry);
        } catch (IOException e) {
            TextHandler.get().logTranslated("plugin.log-file-write-error", e.getMessage());
        }

        // Only non-admins reach this call.
        antiBotManager.handleNewPlayer(player);
    }

    @EventHandler
    public void onQuit(@NotNull PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Takes away the op granted in createSandboxedWorld and resets mode, inventory and stats,
        // so nothing from the sandbox carries over to the next join.
        player.setOp(false);
        player.setGameMode(GameMode.SURVIVAL);
        player.getInventory().clear();
        player.setHealth(20);
        player.setFoodLevel(20);
        player.setSaturation(20f);

        String logExit = uuid + " - " + player.getName() + " left at " + new Date() + "\n";
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(logExit);
        } catch (IOException e) {
            TextHandler.get().logTranslated("plugin.log-file-write-error", e.getMessage());
        }

        // Boss bar and sidebar are cleared at once; the world itself is left for the delayed
        // deleteWorld below, which then finds the bar already gone.
        BossBar bar = bossBars.remove(uuid);
        if (bar != null)
            bar.removeAll();
        Objective obj = scoreboards.remove(uuid);
        if (obj != null)
            player.setScoreboard(Objects.requireNonNull(Bukkit.getScoreboardManager()).getNewScoreboard());

        String date = new Date().toString();
        sendDiscordWebhookEmbed(
            ConfigHandler.getString("discord.discord-leave-title", "🔴 %player% left the test server").replace("%player%", player.getName()),
            ConfigHandler.getString("discord.discord-leave-description", "**Date:** %date%").replace("%date%", date),
            ConfigHandler.getString("discord.discord-leave-color", "16711680")
        );

        // Blocks rejoining for the configured seconds at 20 ticks each, so the default 5 gives a
        // 100-tick window before the task forgets the UUID.
        recentlyLeft.add(uuid);
        int delay = ConfigHandler.getInt("settings.rejoin-delay-seconds", 5);
        Bukkit.getScheduler().runTaskLater(plugin, () -> recentlyLeft.remove(uuid), 20L * delay);

        // World removal waits 100 ticks, about five seconds. Bukkit.getPlayer returns only online
        // players, so the admin skip in deleteWorld applies only if an admin is back online by
        // then.
        Bukkit.getScheduler().runTaskLater(plugin, () -> deleteWorld(uuid), 100L);
    }

    @EventHandler
    public void onCommand(@NotNull PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();

        // Only operators are checked, since sandbox players receive op in createSandboxedWorld;
        // other players' commands pass untouched. Admins also pass while
        // settings.admins-bypass-blocked-commands is true, its default.
        if (!player.isOp())
            return;

        if (isAdmin(player) && ConfigHandler.getBoolean("settings.admins-bypass-blocked-commands", true))
            return;

        // Lowercased once; the pattern below is case-insensitive too, so list entries may use any
        // case.
        String cmd = event.getMessage().toLowerCase();
        for (String blocked : ConfigHandler.getStringList("blocked-commands")) {
            // Each entry becomes a regex anchored at "/", where a namespace such as "bukkit:" may
            // come first. A "*" turns into ".*" and the trailing ".*" makes it a prefix test, so
            // "gamemode" also matches "/gamemode creative" and "/minecraft:gamemode creative".
            // Other regex characters in an entry keep their regex meaning.
            if (cmd.matches("(?i)^/([^\\s:]+:)?" + blocked.replace("*", ".*") + ".*")) {
                // The first matching entry cancels the command and ends the scan.
                TextHandler.get().sendMessage(player, "messages.command-blocked");
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Content type shared by every webhook request.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Posts one embed to the configured webhook without blocking the caller, and does nothing
     * unless a URL is set and discord.discord-notify is true.
     */
    public void sendDiscordWebhookEmbed(String title, String description, String color) {
        String url = ConfigHandler.getString("discord.discord-webhook-url", "");
        if (url.isEmpty() || !ConfigHandler.getBoolean("discord.discord-notify", false)) {
            return;
        }

        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", description);
        // The color must be a decimal integer string such as the default "65280"; anything else
        // makes parseInt throw NumberFormatException before a request is built.
        embed.addProperty("color", Integer.parseInt(color));

        JsonArray embedsArray = new JsonArray();
        embedsArray.add(embed);

        // The body comes out as {"username":..., "avatar_url":..., "embeds":[{"title":...,
        // "description":..., "color":...}]}.
        JsonObject payload = new JsonObject();
        payload.addProperty("username", ConfigHandler.getString("discord.discord-webhook-username", "Sandboxed"));
        payload.addProperty("avatar_url", ConfigHandler.getString("discord.discord-webhook-avatar", ""));
        payload.add("embeds", embedsArray);

        String json = new Gson().toJson(payload);
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(json, JSON_MEDIA_TYPE);
        Request request = new Request.Builder()
            .url(url)
            .post(body)
            .build();

        // enqueue runs the call on OkHttp's own threads, so these callbacks only log and touch no
        // game state.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                plugin.getLogger().severe("[Discord Webhook] failed to send: " + e.getMessage());
                e.printStackTrace();
            }

            @SuppressWarnings("all")
            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                if (!response.isSuccessful()) {
                    plugin.getLogger().warning("[Discord Webhook] HTTP status code " + response.code() + " when sending embed");
                }
                // Closing the response releases its connection, and it happens whether or not the
                // status was a success.
                response.close();
            }
        });
    }

    /**
     * Sends the join webhook with the player's IP and admin flag, then starts building their
     * sandbox world.
     */
    public void handleVerified(@NotNull Player player) {
        String ip = Objects.requireNonNull(player.getAddress()).getAddress().getHostAddress();
        boolean admin = isAdmin(player);
        String date = new Date().toString();
        sendDiscordWebhookEmbed(
            ConfigHandler.getString("discord.discord-join-title", "🟢 %player% joined the test server").replace("%player%", player.getName()),
            ConfigHandler.getString("discord.discord-join-description", "**IP:** %ip%\n**Admin:** %admin%\n**Date:** %date%").replace("%ip%", ip).replace("%admin%", String.valueOf(admin)).replace("%date%", date),
            ConfigHandler.getString("discord.discord-join-color", "65280")
        );
        createSandboxedWorld(player);
    }

    /**
     * Tears a session down in an order that keeps repeated calls harmless: the world name is
     * removed first, so a second call from the timer or the delayed quit task finds nothing and
     * returns.
     */
    public void deleteWorld(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        // An online admin keeps their world.
        if (player != null && isAdmin(player)) {
            TextHandler.get().logTranslated("plugin.skip-world-deletion", player.getName());
            return;
        }
        String worldName = playerWorlds.remove(uuid);
        if (worldName == null)
            return;
        // Cancelling the timer stops further ticks from calling back in here.
        BukkitTask task = timers.remove(uuid);
        if (task != null)
            task.cancel();
        BossBar bossBar = bossBars.remove(uuid);
        if (bossBar != null)
            bossBar.removeAll();
        World world = Bukkit.getWorld(worldName);
        // The world is unloaded without saving before its folder is deleted, so the server is no
        // longer using the folder removed next.
        if (world != null)
            Bukkit.unloadWorld(world, false);
        File folder = new File(Bukkit.getWorldContainer(), worldName);
        // Only the file deletion runs off the main thread; unloading above stays on it, as the
        // Bukkit world API requires.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                FileUtils.deleteDirectory(folder);
                TextHandler.get().logTranslated("plugin.world-deleted", worldName);
            } catch (IOException e) {
                TextHandler.get().logTranslated("plugin.world-deletion-error", worldName, e.getMessage());
            }
        });
    }

    @EventHandler
    public void onPlayerRespawn(@NotNull PlayerRespawnEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Players with a live session respawn at their sandbox spawn; if that world is no longer
        // loaded, the server's own respawn point stands.
        if (!playerWorlds.containsKey(uuid))
            return;
        String worldName = playerWorlds.get(uuid);
        World sandbox = Bukkit.getWorld(worldName);
        if (sandbox != null)
            event.setRespawnLocation(sandbox.getSpawnLocation());
    }

    @EventHandler
    public void onPlayerChangeWorld(@NotNull PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Keeps sandbox players in their own world: arriving in any other world sends them
        // straight back to the sandbox spawn, and that teleport lands in the sandbox, so it does
        // not bounce again.
        if (!playerWorlds.containsKey(uuid))
            return;
        String sandboxName = playerWorlds.get(uuid);
        World to = player.getWorld();
        if (!to.getName().equals(sandboxName)) {
            World sandbox = Bukkit.getWorld(sandboxName);
            if (sandbox != null)
                player.teleport(sandbox.getSpawnLocation(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        }
    }

    /**
     * Splits seconds into whole minutes and the remainder, so 125 gives "2m 5s" and 900 gives "15m
     * 0s".
     */
    public String formatTime(int seconds) {
        return (seconds / 60) + "m " + (seconds % 60) + "s";
    }
    /**
     * Builds a world named sandboxed_ plus the first eight characters of the UUID, such as
     * "sandboxed_1a2b3c4d", and returns at once if the player already has a live session.
     */
    public void createSandboxedWorld(@NotNull Player player) {
        UUID uuid = player.getUniqueId();
        String worldName = "sandboxed_" + uuid.toString().substring(0, 8);
        if (playerWorlds.containsKey(uuid))
            return;

        String templateName = ConfigHandler.getString("settings.template-world", "world");
        File base = new File(Bukkit.getWorldContainer(), templateName);
        File target = new File(Bukkit.getWorldContainer(), worldName);

        // The directory copy runs asynchronously, and everything that touches worlds or the player
        // is scheduled back onto the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // The template's session.lock is removed first so the copy does not carry it.
                File sessionLock = new File(base, "session.lock");
                if (sessionLock.exists() && !sessionLock.delete())
                    TextHandler.get().logTranslated("messages.session-lock-delete-error", sessionLock.getAbsolutePath());

                FileUtils.copyDirectory(base, target);

                // The copy's uid.dat is removed so the server gives the new world its own
                // identifier instead of treating it as the template world.
                File uid = new File(target, "uid.dat");
                if (uid.exists() && !uid.delete())
                    TextHandler.get().logTranslated("plugin.uid-delete-error", uid.getAbsolutePath());

                Bukkit.getScheduler().runTask(plugin, () -> {
                    WorldCreator creator = new WorldCreator(worldName);
                    World world = creator.createWorld();

                    // Sandbox players are made operators. Their commands are then filtered by
                    // onCommand, and op is removed again on quit. A player who quit during the
                    // copy is not made one, since onQuit has already run.
                    if (player.isOnline())
                        player.setOp(true);
                    assert world != null;
                    // The player is moved in and stripped before the world's time and weather are
                    // set to morning with clear skies.
                    player.teleport(world.getSpawnLocation());
                    player.getInventory().clear();
                    player.getInventory().setArmorContents(new ItemStack[4]);
                    player.setGameMode(GameMode.SURVIVAL);
                    world.setTime(1000);
                    world.setStorm(false);
                    world.setThundering(false);
                    world.setClearWeatherDuration(12000);

                    TextHandler.get().sendMessage(player, "messages.welcome");

                    // All three visuals read the duration from config, so they start at the full
                    // time the timer then counts down from.
                    setupBossBar(player);
                    setupScoreboard(player, worldName);
                    setupTablist(player, worldName);

                    // Recording the session here, once the world is loaded and the player is
                    // inside, is what lets the respawn and world-change handlers and deleteWorld
                    // see it.
                    playerWorlds.put(uuid, worldName);
                    startWorldTimer(player, worldName);
                });
            } catch (IOException e) {
                // A failed copy kicks the player on the main thread and logs the error; no map
                // entry exists yet, so nothing needs undoing.
                Bukkit.getScheduler().runTask(plugin, () ->
                    player.kickPlayer(ChatColor.translateAlternateColorCodes('&',
                        LegacyLoggingUtils.getMessage("messages.creation-error", e))));
                TextHandler.get().logTranslated("messages.creation-error", e.getMessage());
            }
        });
    }

    /**
     * Starts the session bar at full duration, e.g. "Time left: 15m 0s" for the default 900
     * seconds; startWorldTimer updates it through the bossBars map.
     */
    private void setupBossBar(Player player) {
        if (!ConfigHandler.getBoolean("visuals.enable-bossbar", true)) return;

        UUID uuid = player.getUniqueId();
        int duration = ConfigHandler.getInt("settings.duration-seconds", 900);
        String bossPrefix = ConfigHandler.getString("visuals.bossbar-prefix", "Time left:");
        String bossColorName = ConfigHandler.getString("visuals.bossbar-color", "BLUE");

        // An unknown color name throws IllegalArgumentException here, before any bar is created or
        // stored.
        BarColor barColor = BarColor.valueOf(bossColorName.toUpperCase());

        BossBar bossBar = Bukkit.createBossBar(
            bossPrefix + " " + formatTime(duration),
            barColor,
            BarStyle.SOLID
        );
        bossBar.addPlayer(player);
        bossBars.put(uuid, bossBar);
    }

    private void setupScoreboard(Player player, String worldName) {
        if (!ConfigHandler.getBoolean("visuals.enable-scoreboard", true))
            return;
        String rawTitle = ConfigHandler.getString("visuals.scoreboard-title", "Test Session");
        String rawUser = ConfigHandler.getString("visuals.scoreboard-user", "User: %player%");
        String rawWorld = ConfigHandler.getString("visuals.scoreboard-world", "World: %world%");
        String rawTimer = ConfigHandler.getString("visuals.scoreboard-timer", "Time left: %timer%");
        int durationSecond = ConfigHandler.getInt("settings.duration-seconds", 900);

        rawUser = rawUser.replace("%player%", player.getName());
        rawWorld = rawWorld.replace("%world%", worldName);
        rawTimer = rawTimer.replace("%timer%", formatTime(durationSecond));

        // A fresh scoreboard per player keeps this sidebar visible to that player alone.
        Scoreboard board = Objects.requireNonNull(Bukkit.getScoreboardManager()).getNewScoreboard();
        Objective obj = board.registerNewObjective("session",
            Criteria.DUMMY,
            ChatColor.translateAlternateColorCodes('&', rawTitle)
        );
        obj.setDisplaySlot(DisplaySlot.SIDEBAR);
        // Higher scores sit higher on the sidebar, so the lines read user, world, timer from top
        // to bottom.
        obj.getScore(ChatColor.translateAlternateColorCodes('&', rawUser)).setScore(3);
        obj.getScore(ChatColor.translateAlternateColorCodes('&', rawWorld)).setScore(2);
        obj.getScore(ChatColor.translateAlternateColorCodes('&', rawTimer)).setScore(1);
        player.setScoreboard(board);
        scoreboards.put(player.getUniqueId(), obj);
    }

    /**
     * Header and footer are parsed as MiniMessage, written out as '&' legacy text and then
     * converted to section-sign codes, since setPlayerListHeaderFooter takes plain strings.
     */
    private void setupTablist(Player player, String worldName) {
        if (!ConfigHandler.getBoolean("visuals.enable-tablist", true))
            return;
        String headerStr = ConfigHandler.getString("visuals.tablist-header", "<gradient:#FF8C00:#FB0440>Welcome to Sandboxed</gradient>\n<gray>User:</gray> %player%");
        String footerStr = ConfigHandler.getString("visuals.tablist-footer", "<gray>World:</gray> %world% | <gray>Time Left:</gray> %timer%");

        headerStr = headerStr.replace("%player%", player.getName());
        footerStr = footerStr.replace("%world%", worldName).replace("%timer%", formatTime(ConfigHandler.getInt("settings.duration-seconds", 900)));

        Component headerC = miniMessage.deserialize(headerStr);
        Component footerC = miniMessage.deserialize(footerStr);

        String headerLegacy = legacySerializer.serialize(headerC);
        String footerLegacy = legacySerializer.serialize(footerC);

        player.setPlayerListHeaderFooter(ChatColor.translateAlternateColorCodes('&', headerLegacy),
            ChatColor.translateAlternateColorCodes('&', footerLegacy));
    }

    /**
     * Counts the session down once per second. The count sits in a one-element array so the
     * repeating lambda can change it, while duration keeps the starting value for the bar's
     * progress.
     */
    private void startWorldTimer(Player player, String worldName) {
        UUID uuid = player.getUniqueId();
        int[] remainingSeconds = {ConfigHandler.getInt("settings.duration-seconds", 900)};
        String bossPrefix = ConfigHandler.getString("visuals.bossbar-prefix", "Time left:");
        int duration = remainingSeconds[0];

        // Runs first at once, then every 20 ticks. Each run shows the current count before
        // decrementing it, so the default 900 shows "15m 0s" first and the kick comes on the run
        // after "0m 1s" was shown.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // A player who went offline ends the session here as well, in case the quit path has
            // not removed it yet.
            if (!player.isOnline()) {
                deleteWorld(uuid);
                return;
            }
            // A duration of zero or less kicks on the first run, before the progress division
            // below could use a zero duration.
            if (remainingSeconds[0] <= 0) {
                player.kickPlayer(ChatColor.translateAlternateColorCodes('&',
                    LegacyLoggingUtils.getMessage("messages.session-ended")));
                deleteWorld(uuid);
                return;
            }
            if (ConfigHandler.getBoolean("visuals.enable-bossbar", true)) {
                BossBar bar = bossBars.get(uuid);
                if (bar != null) {
                    bar.setTitle(bossPrefix + " " + formatTime(remainingSeconds[0]));
                    // Progress is the remaining fraction, so 450 of 900 gives 0.5.
                    bar.setProgress(remainingSeconds[0] / (double) duration);
                }
            }
            if (ConfigHandler.getBoolean("visuals.enable-scoreboard", true)) {
                // Sidebar lines are keyed by their text, and the timer line's text changes every
                // second; unregistering and re-registering the objective drops the old line
                // instead of leaving it beside the new one.
                Scoreboard sb = player.getScoreboard();
                Objective old = sb.getObjective("session");
                if (old != null)
                    old.unregister();

                String rawTitle = ConfigHandler.getString("visuals.scoreboard-title", "Test Session");
                String rawUser = ConfigHandler.getString("visuals.scoreboard-user", "User: %player%").replace("%player%", player.getName());
                String rawWorld = ConfigHandler.getString("visuals.scoreboard-world", "World: %world%").replace("%world%", worldName);
                String rawTimer = ConfigHandler.getString("visuals.scoreboard-timer", "Time left: %timer%").replace("%timer%", formatTime(remainingSeconds[0]));

                Objective updated = sb.registerNewObjective("session",
                    Criteria.DUMMY,
                    ChatColor.translateAlternateColorCodes('&', rawTitle)
                );
                updated.setDisplaySlot(DisplaySlot.SIDEBAR);
                updated.getScore(ChatColor.translateAlternateColorCodes('&', rawUser)).setScore(3);
                updated.getScore(ChatColor.translateAlternateColorCodes('&', rawWorld)).setScore(2);
                updated.getScore(ChatColor.translateAlternateColorCodes('&', rawTimer)).setScore(1);

                player.setScoreboard(sb);
                scoreboards.put(uuid, updated);
            }
            if (ConfigHandler.getBoolean("visuals.enable-tablist", true)) {
                String header = ConfigHandler.getString("visuals.tablist-header", "<gradient:#FF8C00:#FB0440>Welcome to Sandboxed</gradient>\n<gray>User:</gray> %player%");
                String footer = ConfigHandler.getString("visuals.tablist-footer", "<gray>World:</gray> %world% | <gray>Time Left:</gray> %timer%");

                header = header.replace("%player%", player.getName());
                footer = footer.replace("%world%", worldName).replace("%timer%", formatTime(remainingSeconds[0]));

                // Same conversion as setupTablist, via parseMiniMessage.
                String formattedHeader = parseMiniMessage(header);
                String formattedFooter = parseMiniMessage(footer);
                player.setPlayerListHeaderFooter(
                    ChatColor.translateAlternateColorCodes('&', formattedHeader),
                    ChatColor.translateAlternateColorCodes('&', formattedFooter)
                );
            }

            remainingSeconds[0]--;
        }, 0L, 20L);

        // Stored so deleteWorld can cancel it.
        timers.put(uuid, task);
    }

    /**
     * Gives '&' legacy text; callers still apply translateAlternateColorCodes to get section-sign
     * codes.
     */
    private String parseMiniMessage(String input) {
        Component component = miniMessage.deserialize(input);
        return legacySerializer.serialize(component);
    }
}
