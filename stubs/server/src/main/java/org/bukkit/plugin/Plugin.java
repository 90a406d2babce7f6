// Stand-in for the Bukkit API: a loaded plug-in.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    Logger getLogger();

    boolean isEnabled();
}
