// Stand-in for the Bukkit API: AIR and the materials the examples and tests use.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, PAPER, DIAMOND, EMERALD, COMPASS, BOOK, NETHER_STAR
}
