// Stand-in for the Minecraft server's API, written from TelraLorPortals' calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {

    private File dataFolder;
    private URLClassLoader loader;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    /** Stand-in server: what the server hands a plug-in that it has loaded, before enabling it. */
    public final void init(File dataFolder, URLClassLoader loader, Map<String, PluginCommand> commands) {
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }

    /** The data folder's config.yml, read on first use. */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = FileConfiguration.load(configFile());
    }

    public void saveConfig() {
        getConfig().save(configFile());
    }

    /** Copies config.yml out of the plug-in's jar when the data folder has none. */
    public void saveDefaultConfig() {
        if (configFile().exists()) {
            return;
        }
        URL resource = loader.findResource("config.yml");
        if (resource == null) {
            throw new IllegalArgumentException("The plug-in holds no config.yml");
        }
        dataFolder.mkdirs();
        try (InputStream in = resource.openStream()) {
            Files.copy(in, configFile().toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A command that the plug-in's plugin.yml declares, else null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }
}
