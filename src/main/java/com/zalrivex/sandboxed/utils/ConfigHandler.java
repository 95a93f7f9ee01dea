package com.zalrivex.sandboxed.utils;

import com.zalrivex.sandboxed.Sandboxed;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads settings from the plugin's live config, so values set and saved by CommandManager are in
 * force at once, and holds the messages read from messages.yml.
 */
public final class ConfigHandler {

    private static FileConfiguration messages = new YamlConfiguration();

    private ConfigHandler() {
    }

    /**
     * Reads config.yml and messages.yml again from the data folder, saving the default
     * messages.yml first when it is missing.
     */
    public static void reload() {
        Sandboxed plugin = Sandboxed.getInstance();
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists())
            plugin.saveResource("messages.yml", false);
        plugin.reloadConfig();
        messages = YamlConfiguration.loadConfiguration(messagesFile);
    }

    public static FileConfiguration getMessages() {
        return messages;
    }

    private static FileConfiguration config() {
        return Sandboxed.getInstance().getConfig();
    }

    public static String getString(String path, String def) {
        return config().getString(path, def);
    }

    public static int getInt(String path, int def) {
        return config().getInt(path, def);
    }

    public static double getDouble(String path, double def) {
        return config().getDouble(path, def);
    }

    public static boolean getBoolean(String path, boolean def) {
        return config().getBoolean(path, def);
    }

    public static List<String> getStringList(String path) {
        return config().getStringList(path);
    }
}
