/*
 * Stand-in for the Bukkit API's PluginManager: it loads each plugins/*.jar, enables the plugins,
 * finds their commands and disables them again, each at most once.
 */
package org.bukkit.plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public void loadPlugins(Path folder) throws IOException {
        Files.createDirectories(folder);
        try (Stream<Path> jars = Files.list(folder)) {
            // Bukkit orders plugins by their declared dependencies; this stub orders them by jar
            // path alone.
            for (Path jar : jars.filter(path -> path.toString().endsWith(".jar")).sorted().toList()) {
                try {
                    plugins.add(JavaPlugin.load(jar));
                } catch (Exception | LinkageError exception) {
                    Logger.getLogger("").log(Level.SEVERE, "Could not load " + jar, exception);
                }
            }
        }
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getVersion());
            try {
                plugin.setEnabled(true);
            } catch (Throwable throwable) {
                plugin.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getName(), throwable);
                disablePlugin(plugin);
            }
        }
    }

    /**
     * Bukkit also cancels the plugin's tasks and unregisters its listeners and services; this stub
     * only switches its enabled state.
     */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        javaPlugin.getLogger().info("Disabling " + plugin.getName() + " v" + javaPlugin.getVersion());
        try {
            javaPlugin.setEnabled(false);
        } catch (Throwable throwable) {
            javaPlugin.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), throwable);
        }
    }

    public void disablePlugins() {
        plugins.forEach(this::disablePlugin);
    }

    /** The command of that name of an enabled plugin, or null. */
    public PluginCommand getCommand(String name) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.isEnabled() ? plugin.getCommand(name) : null;
            if (command != null) {
                return command;
            }
        }
        return null;
    }
}
