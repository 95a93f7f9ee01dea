package com.zalrivex.sandboxed;

import com.zalrivex.sandboxed.antibot.AntiBotHelper;
import com.zalrivex.sandboxed.antibot.AntiBotManager;
import com.zalrivex.sandboxed.antibot.PinVerificationHelper;
import com.zalrivex.sandboxed.listeners.ServerListener;
import com.zalrivex.sandboxed.utils.ConfigHandler;
import com.zalrivex.sandboxed.utils.DatabaseHandler;
import com.zalrivex.sandboxed.utils.EmptyChunkGenerator;

import java.util.Objects;

import org.bukkit.WorldCreator;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class Sandboxed extends JavaPlugin {
    private static Sandboxed instance;
    private DatabaseHandler databaseHandler;
    private ServerListener serverListener;

    public static Sandboxed getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        // Reads config.yml and messages.yml, which TextHandler and every ConfigHandler call use.
        ConfigHandler.reload();

        // Worlds left over from the last run are deleted before anything else loads.
        databaseHandler = new DatabaseHandler(this);
        databaseHandler.initializeDatabase();
        databaseHandler.loadAndClearPendingWorlds();

        // AntiBotManager and AntiBotHelper look the limbo world up by this name.
        new WorldCreator("sandbox_limbo").generator(new EmptyChunkGenerator()).createWorld();

        AntiBotManager antiBot = new AntiBotManager(this);
        serverListener = new ServerListener(antiBot);
        getServer().getPluginManager().registerEvents(serverListener, this);
        getServer().getPluginManager().registerEvents(new AntiBotHelper(antiBot), this);
        getServer().getPluginManager().registerEvents(new PinVerificationHelper(antiBot), this);

        CommandManager commandManager = new CommandManager(this);
        PluginCommand command = Objects.requireNonNull(getCommand("sandboxed"));
        command.setExecutor(commandManager);
        command.setTabCompleter(commandManager);
    }

    @Override
    public void onDisable() {
        // Sandbox worlds still loaded are recorded, so the next start deletes their folders.
        if (databaseHandler != null && serverListener != null)
            databaseHandler.savePendingWorlds(serverListener.getPlayerWorlds(), serverListener);
    }
}
