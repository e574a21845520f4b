// Stand-in for the Minecraft server's API, written from TelraLorPortals' calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public class Player extends LivingEntity implements CommandSender {

    private final UUID uniqueId;
    private final Set<String> permissions = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private boolean op;

    /** Stand-in server: the same name always gets the same UUID, as on a server in offline mode. */
    public Player(String name, Location location) {
        super(name, location);
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + getName() + "] " + message);
    }

    /** Stand-in server: what this player was told, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        getWorld().playSound(location, sound, volume, pitch);
    }
}
