// Stand-in for the Bukkit API: a stack of items; name, lore and tag stand for the game's item meta and NBT.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    public String name;
    public List<String> lore = new ArrayList<>();
    public Map<String, String> tag = new LinkedHashMap<>();

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.name = name;
        copy.lore = new ArrayList<>(lore);
        copy.tag = new LinkedHashMap<>(tag);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && type == stack.type && amount == stack.amount
                && Objects.equals(name, stack.name) && lore.equals(stack.lore) && tag.equals(stack.tag);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, name, tag); }

    /**
     * This text has its own form, where Bukkit's ItemStack prints as ItemStack{TYPE x amount,
     * meta}.
     */
    @Override
    public String toString() { return type + " x" + amount + (name != null ? " \"" + name + "\"" : "") + (tag.isEmpty() ? "" : " " + tag); }
}
