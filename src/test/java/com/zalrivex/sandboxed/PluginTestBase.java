package com.zalrivex.sandboxed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrivex.sandboxed.antibot.PinVerificationHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plug-in as the stand-in server does, from plugin.yml, in a new server folder.
 */
abstract class PluginTestBase {
    @TempDir
    Path dir;
    Server server;

    @BeforeEach
    void forgetPinsOfEarlierServers() {
        PinVerificationHelper.expecting.clear();
    }

    /** Starts the server with config.yml at its defaults but for the given path, value pairs. */
    Server start(Object... settings) throws IOException {
        File config = dir.resolve("plugins/Sandboxed/config.yml").toFile();
        if (!config.exists()) {
            Files.createDirectories(config.getParentFile().toPath());
            try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                Files.copy(in, config.toPath());
            }
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
        for (int i = 0; i < settings.length; i += 2)
            yaml.set((String) settings[i], settings[i + 1]);
        yaml.save(config);
        server = new Server(dir.toFile());
        server.loadPlugin();
        return server;
    }

    String out() {
        return String.join("\n", server.getOutput());
    }

    void assertOut(String text) {
        assertTrue(out().contains(text), () -> "no \"" + text + "\" in:\n" + out());
    }

    Player join(String name) {
        return server.join(name, "127.0.0.2");
    }

    /** Joins with no anti-bot check (verification-mode none) and waits for the sandbox. */
    Player joinSandbox(String name) {
        Player player = join(name);
        server.tick(2);
        return player;
    }

    String sandboxName(Player player) {
        return "sandboxed_" + player.getUniqueId().toString().substring(0, 8);
    }

    /** The latest PIN that the player was given. */
    String pinOf(String name) {
        Matcher m = Pattern.compile("\\[" + name + "] Type this PIN in the chat to continue: (\\d{4})").matcher(out());
        assertTrue(m.find(), out());
        String pin = m.group(1);
        while (m.find())
            pin = m.group(1);
        return pin;
    }

    String readLog() throws IOException {
        return Files.readString(dir.resolve("plugins/Sandboxed/players.log"));
    }
}
