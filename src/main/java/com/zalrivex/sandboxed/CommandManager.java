/*
 * Handles the admin command and its tab completion. onCommand first rejects any sender that is not
 * a player for whom ServerListener.isAdmin returns true. It then matches the arguments against
 * fixed shapes in order (reload, testdiscord, config admin/cmdblock add/remove, config timer set)
 * and falls back to an invalid-usage message. Changes to admins, blocked commands and the timer
 * are written to the plugin config and saved at once. onTabComplete offers the same words position
 * by position, so the two methods must change together, and every branch of onCommand returns
 * true, so the server never prints the command's usage line.
 */
package com.zalrivex.sandboxed;

import com.zalrivex.sandboxed.listeners.ServerListener;
import com.zalrivex.sandboxed.utils.ConfigHandler;
import com.zalrivex.sandboxed.utils.text.TextHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class CommandManager implements CommandExecutor, TabCompleter {

    /**
     * Plugin instance used to read, change and save the config and to list online players.
     */
    private final Sandboxed plugin;

    public CommandManager(Sandboxed plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             String[] args) {
        /* Only admins may run */
        if (!(sender instanceof Player player && ServerListener.getInstance().isAdmin(player))) {
            TextHandler.get().sendMessage(sender, "messages.no-permission");
            return true;
        }

        /* reload */
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            // Only an exact single argument matches, so "reload extra" falls through every check
            // to the invalid-usage message.
            ConfigHandler.reload();
            TextHandler.get().sendMessage(player, "messages.reload-success");
            return true;
        }

        /* testdiscord */
        if (args.length == 1 && args[0].equalsIgnoreCase("testdiscord")) {
            // Each config value has an inline default, so the test works with no discord section
            // at all; the current time is appended to the description so repeated tests can be
            // told apart.
            ServerListener.getInstance().sendDiscordWebhookEmbed(
                    plugin.getConfig().getString("discord.discord-test-title", "🔧 Webhook Test"),
                    plugin.getConfig().getString("discord.discord-test-description",
                            "This is a test to verify the Discord integration is working.")
                            + "\n**Timestamp:** " + new Date(),
                    plugin.getConfig().getString("discord.discord-test-color", "3447003"));
            TextHandler.get().sendMessage(player, "messages.discord-test-sent");
            return true;
        }

        /* config admin|cmdblock add|remove target */
        if (args.length == 4 && args[0].equalsIgnoreCase("config")) {
            // The four-argument config form reaches here for admin, cmdblock and timer alike;
            // timer has no case in the switch and drops through to the timer block below.
            String category = args[1]; // admin | cmdblock
            String action = args[2]; // add | remove
            String target = args[3];

            switch (category.toLowerCase()) {
                case "admin" -> {
                    // getStringList yields a list that is edited locally and then written back
                    // with set before saveConfig, so the change reaches the file.
                    List<String> admins = plugin.getConfig().getStringList("admins");
                    if (action.equalsIgnoreCase("add")) {
                        // Names are compared case-sensitively, so "Steve" and "steve" are kept as
                        // two separate entries.
                        if (!admins.contains(target)) {
                            admins.add(target);
                            plugin.getConfig().set("admins", admins);
                            plugin.saveConfig();
                            TextHandler.get().sendMessage(player, "messages.admin-added", target);
                        } else {
                            TextHandler.get().sendMessage(player, "messages.admin-exists");
                        }
                        return true;
                    }
                    if (action.equalsIgnoreCase("remove")) {
                        // List.remove returns false when the name is absent, which selects the
                        // not-found message without a separate contains check.
                        if (admins.remove(target)) {
                            plugin.getConfig().set("admins", admins);
                            plugin.saveConfig();
                            TextHandler.get().sendMessage(player, "messages.admin-removed", target);
                        } else {
                            TextHandler.get().sendMessage(player, "messages.admin-not-found");
                        }
                        return true;
                    }
                }
                // With an action other than add or remove, the admin case ends without returning,
                // leaves the switch and reaches the invalid-usage fallback; the arrow form never
                // runs into this case.
                case "cmdblock" -> {
                    List<String> blocked = plugin.getConfig().getStringList("blocked-commands");
                    if (action.equalsIgnoreCase("add")) {
                        // Blocked commands are stored lower-cased, so adding "Spawn" and then
                        // "spawn" yields one entry, while the reply echoes the target as typed.
                        if (!blocked.contains(target.toLowerCase())) {
                            blocked.add(target.toLowerCase());
                            plugin.getConfig().set("blocked-commands", blocked);
                            plugin.saveConfig();
                            TextHandler.get().sendMessage(player, "messages.command-blocked-added", target);
                        } else {
                            TextHandler.get().sendMessage(player, "messages.command-already-blocked");
                        }
                        return true;
                    }
                    if (action.equalsIgnoreCase("remove")) {
                        // Removal lower-cases the target as well, so it matches entries added
                        // through this command whatever casing is typed.
                        if (blocked.remove(target.toLowerCase())) {
                            plugin.getConfig().set("blocked-commands", blocked);
                            plugin.saveConfig();
                            TextHandler.get().sendMessage(player, "messages.command-blocked-removed", target);
                        } else {
                            TextHandler.get().sendMessage(player, "messages.command-not-found");
                        }
                        return true;
                    }
                }
            }
        }

        /* config timer set <seconds> */
        if (args.length == 4 &&
                args[0].equalsIgnoreCase("config") &&
                args[1].equalsIgnoreCase("timer") &&
                args[2].equalsIgnoreCase("set")) {
            try {
                // parseInt accepts zero and negative numbers; only non-numeric text or values
                // outside the int range take the invalid-number branch.
                int seconds = Integer.parseInt(args[3]);
                plugin.getConfig().set("settings.duration-seconds", seconds);
                plugin.saveConfig();
                TextHandler.get().sendMessage(player, "messages.timer-updated", seconds);
            } catch (NumberFormatException e) {
                TextHandler.get().sendMessage(player, "messages.invalid-number");
            }
            return true;
        }

        /* Fallback - invalid usage */
        TextHandler.get().sendMessage(player, "messages.invalid-usage");
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      String[] args) {
        // A new list is built on each call, and the suggestions are not narrowed by what the
        // player has already typed.
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            completions.add("reload");
            completions.add("config");
            completions.add("testdiscord");
        }

        else if (args.length == 2 && args[0].equalsIgnoreCase("config")) {
            completions.add("admin");
            completions.add("cmdblock");
            completions.add("timer");
        }

        else if (args.length == 3 && args[0].equalsIgnoreCase("config")) {
            if (args[1].equalsIgnoreCase("admin") || args[1].equalsIgnoreCase("cmdblock")) {
                completions.add("add");
                completions.add("remove");
            } else if (args[1].equalsIgnoreCase("timer")) {
                completions.add("set");
            }
        }

        else if (args.length == 4 &&
                args[0].equalsIgnoreCase("config") &&
                args[1].equalsIgnoreCase("admin")) {
            // For config admin, the fourth word suggests online player names for both add and
            // remove.
            for (Player p : plugin.getServer().getOnlinePlayers()) {
                completions.add(p.getName());
            }
        }

        else if (args.length == 4 &&
                args[0].equalsIgnoreCase("config") &&
                args[1].equalsIgnoreCase("cmdblock") &&
                args[2].equalsIgnoreCase("remove")) {
            // Only removal suggests the stored blocked commands; config cmdblock add and config
            // timer set get an empty list.
            completions.addAll(plugin.getConfig().getStringList("blocked-commands"));
        }

        return completions;
    }
}
