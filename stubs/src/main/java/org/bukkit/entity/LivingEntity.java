// Stand-in for the Minecraft server's API, written from TelraLorPortals' calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A mob such as a horse, or a player. */
public class LivingEntity extends Entity {

    public LivingEntity(String name, Location location) {
        super(name, location);
    }
}
