/*
 * Stand-in for the Bukkit API's Player. No game client can connect here, so a stand-in player
 * comes online with the console's `join <name>`; what is sent to it, and its kick, is printed on
 * the console with its name.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.World;

public final class Player {
    private static final Logger CONSOLE = Logger.getLogger("");

    private final String name;
    private final World world;
    private volatile boolean online = true;

    public Player(String name, World world) {
        this.name = name;
        this.world = world;
    }

    public String getName() {
        return name;
    }

    /** The offline-mode id, derived from the name as a server without sign-in derives it. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public int getPing() {
        return 0;
    }

    public World getWorld() {
        return world;
    }

    public boolean isOnline() {
        return online;
    }

    public void sendMessage(String message) {
        CONSOLE.info("[-> " + name + "] " + message);
    }

    public void kickPlayer(String reason) {
        online = false;
        CONSOLE.info(name + " was kicked: " + reason);
    }

    /** The stand-in server's `quit <name>`. */
    public void quit() {
        online = false;
        CONSOLE.info(name + " left the game");
    }
}
