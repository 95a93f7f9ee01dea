// Stand-in for the Bukkit server API, which no registry here serves: the server. It holds a folder (worlds and
// plugins/<name>/ live in it), the online players, the loaded worlds (the main world "world" is
// made at start), a tick scheduler, event dispatch and commands. Its host's part, which the console
// and the tests call, loads the plug-in from plugin.yml and acts for the players.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final Set<UUID> operators = new HashSet<>();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private JavaPlugin plugin;

    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        createWorld(new WorldCreator("world"));
    }

    public File getWorldContainer() {
        return folder;
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    /** Loads the world, or makes its folder, and writes uid.dat (when absent) and session.lock. */
    public World createWorld(WorldCreator creator) {
        World world = worlds.get(creator.name());
        if (world != null)
            return world;
        File dir = new File(folder, creator.name());
        try {
            Files.createDirectories(dir.toPath());
            File uid = new File(dir, "uid.dat");
            UUID id = UUID.randomUUID();
            if (!uid.exists())
                Files.write(uid.toPath(), ByteBuffer.allocate(16).putLong(id.getMostSignificantBits())
                    .putLong(id.getLeastSignificantBits()).array());
            Files.writeString(new File(dir, "session.lock").toPath(), "\u2603");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        world = new World(creator.name(), creator.generator());
        worlds.put(world.getName(), world);
        print("Loaded world " + world.getName());
        return world;
    }

    public boolean unloadWorld(World world, boolean save) {
        // The save flag is ignored and any loaded world is removed, whereas Bukkit refuses to
        // unload the main world or a world with players in it, and returns false.
        return worlds.remove(world.getName()) != null;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public Set<UUID> getOperators() {
        return operators;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /** Hands the event to every handler; when one cancelled it, prints that what was cancelled. */
    public boolean fire(Event event, String what) {
        if (pluginManager.callEvent(event))
            return true;
        print(what + " was cancelled");
        return false;
    }

    /** Fires PlayerQuitEvent, then takes the player offline. */
    public void disconnect(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
        print(player.getName() + " left the game");
    }

    /* The host's part */

    /** Prints a line with the colour codes stripped, keeps it for the tests and returns it. */
    public String print(String line) {
        String plain = line.replaceAll("\u00a7.", "");
        System.out.println(plain);
        output.add(plain);
        return plain;
    }

    public List<String> getOutput() {
        return output;
    }

    /** Loads the plug-in that plugin.yml on the class path names, with its commands, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            Map<String, Object> description = new Yaml().load(in);
            String name = (String) description.get("name");
            ((Map<String, Object>) description.getOrDefault("commands", Map.of()))
                .keySet().forEach(command -> commands.put(command, new PluginCommand(command)));
            plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(this, name);
            print("Enabling " + name + " " + description.get("version"));
            // Only onEnable runs; Bukkit calls the plugin's onLoad before it enables the plugin.
            plugin.onEnable();
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plug-in of plugin.yml", e);
        }
    }

    public void stop() {
        // Only onDisable runs here: listeners stay registered, scheduled tasks stay queued and
        // players stay online, whereas Bukkit's plugin manager unregisters a disabled plugin's
        // listeners and cancels its tasks.
        plugin.onDisable();
        print("Server stopped");
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++)
            scheduler.tick();
    }

    public Player join(String name, String ip) {
        if (players.containsKey(name))
            return players.get(name);
        Player player = new Player(this, name, new InetSocketAddress(ip, 25565), getWorlds().getFirst().getSpawnLocation());
        players.put(name, player);
        print(name + " joined the game from " + ip);
        // Only PlayerJoinEvent fires; a real server fires AsyncPlayerPreLoginEvent and
        // PlayerLoginEvent first, and either one can refuse the player.
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    private Player online(String name) {
        Player player = players.get(name);
        if (player == null)
            print(name + " is not online");
        return player;
    }

    public void quit(String name) {
        Player player = online(name);
        if (player != null)
            disconnect(player);
    }

    public void chat(String name, String text) {
        Player player = online(name);
        // The chat event runs on the calling thread here, whereas a real server fires
        // AsyncPlayerChatEvent for player chat off the main thread.
        if (player != null && fire(new AsyncPlayerChatEvent(player, text), "chat of " + name))
            getOnlinePlayers().forEach(p -> p.sendMessage("<" + name + "> " + text));
    }

    /** A command line as a player types it, with its leading "/". */
    public void command(String name, String line) {
        Player player = online(name);
        if (player == null || !fire(new PlayerCommandPreprocessEvent(player, line), "command of " + name))
            return;
        String[] words = line.substring(1).trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null)
            player.sendMessage("Unknown command: " + words[0]);
        else if (!command.execute(player, words[0], Arrays.copyOfRange(words, 1, words.length)))
            player.sendMessage("Usage: /" + command.getName());
    }

    /** Prints and returns the completions of the last word; a trailing space means an empty word. */
    public List<String> tab(String name, String line) {
        Player player = online(name);
        if (player == null)
            return List.of();
        String[] words = line.substring(1).split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        List<String> completions = command == null || words.length == 1 ? List.of()
            : command.tabComplete(player, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("[" + name + " tab] " + String.join(", ", completions));
        return completions;
    }

    public void move(String name, double x, double y, double z) {
        Player player = online(name);
        if (player == null)
            return;
        Location to = new Location(player.getWorld(), x, y, z);
        if (fire(new PlayerMoveEvent(player, player.getLocation(), to), "move of " + name))
            player.setLocation(to);
    }

    public void interact(String name) {
        Player player = online(name);
        if (player != null)
            fire(new PlayerInteractEvent(player), "interaction of " + name);
    }

    public void click(String name, int slot) {
        Player player = online(name);
        if (player == null)
            return;
        Inventory inventory = player.getOpenInventory();
        if (inventory == null)
            print(name + " has no inventory open");
        else
            fire(new InventoryClickEvent(player, inventory, inventory.getItem(slot)), "click of " + name + " on slot " + slot);
    }

    /** The player opens a chest. */
    public void open(String name) {
        Player player = online(name);
        if (player != null)
            player.openInventory(Bukkit.createInventory(null, 27, "Chest"));
    }

    /** Respawns the player where the handlers say, the main world's spawn unless one changes it. */
    public void respawn(String name) {
        Player player = online(name);
        if (player == null)
            return;
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, getWorlds().getFirst().getSpawnLocation());
        pluginManager.callEvent(event);
        player.setLocation(event.getRespawnLocation());
    }

    public void tp(String name, String worldName) {
        Player player = online(name);
        World world = worlds.get(worldName);
        if (world == null)
            print("No world " + worldName);
        else if (player != null)
            player.teleport(world.getSpawnLocation());
    }

    /** Prints and returns the player's state, with the boss bars the player sees. */
    public String show(String name) {
        Player player = online(name);
        if (player == null)
            return "";
        StringBuilder text = new StringBuilder(player.toString());
        bossBars.stream().filter(bar -> bar.isShownTo(player)).forEach(bar -> text.append("\n  boss bar: ").append(bar));
        return print(text.toString());
    }
}
