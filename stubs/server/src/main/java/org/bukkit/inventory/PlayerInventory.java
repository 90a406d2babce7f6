// Stand-in for the Bukkit API: a player's 36 slots; stacks put in are copies, stacks read out are the live ones.
package org.bukkit.inventory;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    public ItemStack getItem(int slot) { return slots[slot]; }

    public void setItem(int slot, ItemStack item) { slots[slot] = item == null ? null : item.clone(); }

    /** -1 when every slot is filled. */
    public int firstEmpty() { return first(null); }

    /** Into the first empty slot; nothing happens when there is none. */
    public void addItem(ItemStack item) {
        if (firstEmpty() != -1) {
            setItem(firstEmpty(), item);
        }
    }

    public int first(ItemStack item) {
        for (int i = 0; i < slots.length; i++) {
            if (item == null ? slots[i] == null : item.equals(slots[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Empties every slot holding an equal stack. */
    public void remove(ItemStack item) {
        for (int slot = first(item); slot != -1; slot = first(item)) {
            slots[slot] = null;
        }
    }

    public void clear() { java.util.Arrays.fill(slots, null); }
}
