// Stand-in for the Bukkit server API, which no registry here serves: an online player.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A player object that the host builds and the server holds: messages and kicks print to the
 * server's output, teleports and inventory opens fire events and stop when one is cancelled, and
 * op status lives in the server's operator set under the UUID. Unlike Bukkit, where Player is an
 * interface, this is a class.
 */
public class Player implements HumanEntity, CommandSender {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final InetSocketAddress address;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Spigot spigot = new Spigot();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20;
    private int foodLevel = 20;
    private float saturation = 5;
    private Scoreboard scoreboard = new Scoreboard();
    private String listHeader = "", listFooter = "";
    private Inventory openInventory;

    /** Sends chat components; the action bar prints as "[name action bar] text". */
    public class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String where = position == ChatMessageType.ACTION_BAR ? " action bar] " : "] ";
            server.print("[" + name + where + BaseComponent.toLegacyText(components));
        }
    }

    /** An offline-mode player: the UUID comes from the name. */
    public Player(Server server, String name, InetSocketAddress address, Location location) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        this.address = address;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public boolean isOnline() {
        return server.getPlayer(uniqueId) == this;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public Spigot spigot() {
        return spigot;
    }

    public void kickPlayer(String reason) {
        if (!isOnline())
            return;
        server.print("[" + name + "] kicked: " + reason);
        server.disconnect(this);
    }

    public Location getLocation() {
        return location.clone();
    }

    /** The host's part: puts the player there without any event. */
    public void setLocation(Location location) {
        this.location = location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location to) {
        return teleport(to, TeleportCause.PLUGIN);
    }

    /** Fires PlayerTeleportEvent and, when the world changes, PlayerChangedWorldEvent. */
    public boolean teleport(Location to, TeleportCause cause) {
        if (!server.fire(new PlayerTeleportEvent(this, to.clone()), "teleport of " + name))
            return false;
        World from = location.getWorld();
        location = to.clone();
        if (from != to.getWorld())
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        return true;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Gives the inventory itself, or null when none is open, where Bukkit gives an InventoryView.
     */
    public Inventory getOpenInventory() {
        return openInventory;
    }

    public void openInventory(Inventory inventory) {
        if (server.fire(new InventoryOpenEvent(this, inventory), name + " opening " + inventory))
            openInventory = inventory;
    }

    public void closeInventory() {
        openInventory = null;
    }

    /** Op is kept by the server under the UUID, so it outlasts the session, as ops.json does. */
    public boolean isOp() {
        return server.getOperators().contains(uniqueId);
    }

    public void setOp(boolean op) {
        if (op)
            server.getOperators().add(uniqueId);
        else
            server.getOperators().remove(uniqueId);
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public void setHealth(double health) {
        // Any value is stored here, while Bukkit's setHealth throws IllegalArgumentException for
        // health below 0 or above the maximum.
        this.health = health;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    public void setPlayerListHeaderFooter(String header, String footer) {
        this.listHeader = header;
        this.listFooter = footer;
    }

    /** What the console's show prints of the player. */
    @Override
    public String toString() {
        Objective sidebar = scoreboard.getSidebar();
        return name + ": world " + location + ", op " + isOp() + ", " + gameMode + ", health " + health
            + ", food " + foodLevel + ", saturation " + saturation
            + "\n  inventory: " + (openInventory == null ? "none open" : openInventory)
            + "\n  sidebar: " + (sidebar == null ? "none" : sidebar)
            + "\n  tab list: " + listHeader.replace("\n", " / ") + " || " + listFooter.replace("\n", " / ");
    }
}
