package com.zalrivex.sandboxed.utils.text;

import com.zalrivex.sandboxed.Sandboxed;
import com.zalrivex.sandboxed.utils.text.legacy.LegacyLoggingUtils;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Sends messages from messages.yml to players and other command senders, and to the plugin's log,
 * with '&' codes translated.
 */
public final class TextHandler {

    private static final TextHandler INSTANCE = new TextHandler();

    private TextHandler() {
    }

    public static TextHandler get() {
        return INSTANCE;
    }

    public void sendMessage(CommandSender sender, String key, Object... args) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', LegacyLoggingUtils.getMessage(key, args)));
    }

    public void logTranslated(String key, Object... args) {
        Sandboxed.getInstance().getLogger().info(
            ChatColor.translateAlternateColorCodes('&', LegacyLoggingUtils.getMessage(key, args)));
    }
}
