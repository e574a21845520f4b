// Stand-in for the Minecraft server's API, written from TelraLorPortals' calls.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    /** The server runs this first after delay ticks, then every period ticks, until the plug-in is disabled. */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        Bukkit.getServer().schedule(plugin, this, delay, period);
    }
}
