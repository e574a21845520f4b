package com.telralor.portals;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in: writes the default config, starts the Gates' tick task, loads the saved Gates and
 * registers /slportal.
 */
public class TelraLorPortals extends JavaPlugin {

    @Override
    public void onEnable() {
        saveDefaultConfig();
        PortalManager portalManager = new PortalManager(this);
        portalManager.loadPortals();
        getCommand("slportal").setExecutor(new PortalCommand(this, portalManager));
    }
}
