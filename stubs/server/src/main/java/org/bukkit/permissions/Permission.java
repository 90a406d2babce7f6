// Stand-in for the Bukkit API: a permission node (default: ops have it) and its children.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Bukkit;

public class Permission {
    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();

    public Permission(String name) { this.name = name; }

    public String getName() { return name; }

    public Map<String, Boolean> getChildren() { return children; }

    /** Finds or registers the parent and makes this its child. */
    public Permission addParent(String name, boolean value) {
        Permission parent = Bukkit.getPluginManager().getPermission(name);
        if (parent == null) {
            parent = new Permission(name);
            Bukkit.getPluginManager().addPermission(parent);
        }
        parent.children.put(this.name, value);
        return parent;
    }
}
