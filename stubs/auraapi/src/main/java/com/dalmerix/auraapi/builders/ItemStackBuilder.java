// Stand-in for AuraAPI-Spigot's item builder: builds stacks from item sections and reads and writes their tag.
package com.dalmerix.auraapi.builders;

import com.dalmerix.auraapi.AuraAPI;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public class ItemStackBuilder {
    /** A copy of a stack's tag, written back with setTag. */
    public static class Tag {
        private final Map<String, String> values;

        Tag(Map<String, String> values) { this.values = new LinkedHashMap<>(values); }

        public boolean hasTag(String key) { return values.containsKey(key); }

        /** Null when absent. */
        public String getString(String key) { return values.get(key); }

        public Tag setString(String key, String value) {
            values.put(key, value);
            return this;
        }
    }

    private final ItemStack item;

    public ItemStackBuilder(ItemStack item) { this.item = item.clone(); }

    /** One item of the section's material, with its coloured name and lore. */
    public ItemStackBuilder(ConfigurationSection section) {
        item = new ItemStack(Material.valueOf(section.getString("material").toUpperCase()), 1);
        item.name = section.getString("name") == null ? null : AuraAPI.color(section.getString("name"));
        section.getStringList("lore").forEach(line -> item.lore.add(AuraAPI.color(line)));
    }

    public Tag getTag() { return new Tag(item.tag); }

    public ItemStackBuilder setTag(Tag tag) {
        item.tag = new LinkedHashMap<>(tag.values);
        return this;
    }

    public ItemStack getItem() { return item.clone(); }
}
