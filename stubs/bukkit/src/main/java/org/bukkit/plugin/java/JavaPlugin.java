/*
 * Stand-in for the Bukkit API's JavaPlugin: a plugin loaded from its jar by its plugin.yml (name,
 * version, main, commands), with the data folder plugins/<name> and its config.yml there.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private String name;
    private String version;
    private URLClassLoader loader;
    private File dataFolder;
    private FileConfiguration config;
    private volatile boolean enabled;

    public static JavaPlugin load(Path jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, JavaPlugin.class.getClassLoader());
        URL descriptionFile = loader.findResource("plugin.yml");
        if (descriptionFile == null) {
            throw new IllegalArgumentException("The jar holds no plugin.yml.");
        }
        Map<?, ?> description;
        try (InputStream input = descriptionFile.openStream()) {
            description = new Yaml().load(input);
        }
        JavaPlugin plugin = Class.forName(String.valueOf(description.get("main")), true, loader)
            .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.name = String.valueOf(description.get("name"));
        plugin.version = String.valueOf(description.get("version"));
        plugin.loader = loader;
        plugin.dataFolder = new File("plugins", plugin.name);
        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Object command : declared.keySet()) {
                plugin.commands.put(command.toString().toLowerCase(Locale.ROOT), new PluginCommand(command.toString(), plugin));
            }
        }
        return plugin;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Runs onEnable or onDisable when the state changes, so each runs once a change. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return name;
    }

    public final String getVersion() {
        return version;
    }

    public final Logger getLogger() {
        // Bukkit returns a PluginLogger that prefixes each message with the plugin's name; this
        // stub returns the plain logger of that name, without the prefix.
        return Logger.getLogger(name);
    }

    public final Server getServer() {
        return Bukkit.getServer();
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final PluginCommand getCommand(String command) {
        return commands.get(command.toLowerCase(Locale.ROOT));
    }

    /** Copies the jar's config.yml into the data folder when none is there. */
    public void saveDefaultConfig() {
        Path target = new File(dataFolder, "config.yml").toPath();
        if (Files.exists(target)) {
            return;
        }
        URL resource = loader.findResource("config.yml");
        if (resource == null) {
            throw new IllegalArgumentException("The jar holds no config.yml.");
        }
        try (InputStream input = resource.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(input, target);
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Could not save config.yml to " + target, exception);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Bukkit also sets the jar's config.yml as defaults, so keys missing from the file fall back
     * to them; this stub sets no defaults, and a missing or unreadable file gives an empty
     * configuration.
     */
    public void reloadConfig() {
        Path file = new File(dataFolder, "config.yml").toPath();
        try {
            config = Files.exists(file) ? FileConfiguration.load(file) : new FileConfiguration(Map.of());
        } catch (IOException | RuntimeException exception) {
            getLogger().log(Level.SEVERE, "Cannot load " + file, exception);
            config = new FileConfiguration(Map.of());
        }
    }
}
