/*
 * Stand-in for the Bukkit API's ChatColor, with the colours MCAI uses. Each prints as its
 * section-sign code, which the stand-in console strips as a real console turns it into colour.
 */
package org.bukkit;

public enum ChatColor {
    AQUA('b'),
    GRAY('7'),
    GREEN('a'),
    RED('c'),
    WHITE('f'),
    YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
