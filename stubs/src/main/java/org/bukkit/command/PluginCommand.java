// Stand-in for the Minecraft server's API, written from TelraLorPortals' calls.
package org.bukkit.command;

/** A command that a plug-in's plugin.yml declares. */
public class PluginCommand extends Command {

    private CommandExecutor executor;

    public PluginCommand(String name) {
        super(name);
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }
}
