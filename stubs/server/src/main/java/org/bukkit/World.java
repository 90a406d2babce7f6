// Stand-in for the Bukkit API: the one world, holding the item stacks that lie on the ground.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final List<Item> items = new ArrayList<>();

    public Item dropItem(Location location, ItemStack stack) {
        Item item = new Item(this, stack.clone());
        items.add(item);
        return item;
    }

    /** The stacks on the ground, in the order they were dropped. */
    public List<Item> getItems() { return items; }
}
