// Stand-in for the Minecraft server's API, written from TelraLorPortals' calls.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
