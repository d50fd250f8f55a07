/*
 * Stand-in for the Bukkit API's WorldInfo.
 */
package org.bukkit.generator;

public interface WorldInfo {
    String getName();
}
