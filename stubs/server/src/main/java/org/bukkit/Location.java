// Stand-in for the Bukkit API: a place in the world (the stand-in has one world and no coordinates).
package org.bukkit;

public class Location {
}
