// Stand-in for the Minecraft server's API, written from TelraLorPortals' calls.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);
}
