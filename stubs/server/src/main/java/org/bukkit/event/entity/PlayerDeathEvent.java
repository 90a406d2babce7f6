// Stand-in for the Bukkit API: a player's death; what stays in the drops lies on the ground after.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends Event {
    private final List<ItemStack> drops;

    public PlayerDeathEvent(List<ItemStack> drops) { this.drops = drops; }

    public List<ItemStack> getDrops() { return drops; }
}
