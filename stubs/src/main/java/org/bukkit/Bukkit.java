// Stand-in for the Minecraft server's API, written from TelraLorPortals' calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

import com.telralor.standin.StandInServer;

public final class Bukkit {

    private static StandInServer server;

    private Bukkit() {
    }

    public static StandInServer getServer() {
        return server;
    }

    public static void setServer(StandInServer running) {
        server = running;
    }

    /** The online player of that name, in any case, else null. */
    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }
}
