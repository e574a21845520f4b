// Stand-in for the Minecraft server's API, written from TelraLorPortals' calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {

    private final String name;
    private Location location;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    /** Stand-in server: the entity appears in the location's world. */
    public Entity(String name, Location location) {
        this.name = name;
        this.location = location.clone();
        location.getWorld().getEntities().add(this);
    }

    public String getName() {
        return name;
    }

    /** A copy: changing it never moves the entity. */
    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Moves it there, off its vehicle first; one that still carries passengers stays put. */
    public boolean teleport(Location to) {
        if (!passengers.isEmpty()) {
            return false;
        }
        move(to);
        return true;
    }

    /** Stand-in server: it gets off its vehicle and walks there, carrying its riders along. */
    public void move(Location to) {
        if (vehicle != null) {
            vehicle.removePassenger(this);
        }
        place(to);
    }

    private void place(Location to) {
        if (to.getWorld() != getWorld()) {
            getWorld().getEntities().remove(this);
            to.getWorld().getEntities().add(this);
        }
        location = to.clone();
        for (Entity passenger : passengers) {
            passenger.place(to);
        }
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    /** The rider gets off whatever it rode and sits here, at this entity's place. */
    public boolean addPassenger(Entity rider) {
        for (Entity below = this; below != null; below = below.vehicle) {
            if (below == rider) {
                return false;
            }
        }
        if (rider.vehicle != null) {
            rider.vehicle.removePassenger(rider);
        }
        passengers.add(rider);
        rider.vehicle = this;
        rider.place(location);
        return true;
    }

    public boolean removePassenger(Entity rider) {
        if (!passengers.remove(rider)) {
            return false;
        }
        rider.vehicle = null;
        return true;
    }
}
