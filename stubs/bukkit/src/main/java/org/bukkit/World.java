/*
 * Stand-in for the Bukkit API's World: the stand-in server has one, named "world".
 */
package org.bukkit;

import org.bukkit.generator.WorldInfo;

public final class World implements WorldInfo {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
