/*
 * Keeps one Gate's settings in memory: name and location are fixed when it is built, while size,
 * density, colour and link change through setters. The link is held as the other Gate's name. The
 * allowed players are one insertion-ordered set of ids, which both the permission check and the
 * string list for the config read.
 */
package com.telralor.portals;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;

/**
 * One named Gate: where it stands, its size, density and colour, the Gate it links to and who may
 * enter it.
 */
public class PortalData {

    private final String name;
    private final Location location;
    private double width;
    private double height;
    private double density;
    private String color;
    /**
     * Stays null until setConnectedTo is called, so every new Gate starts unlinked.
     */
    private String connectedTo;
    private final Set<UUID> allowedPlayers;

    public PortalData(String name, Location location, double width, double height, double density) {
        this.name = name;
        this.location = location;
        this.width = width;
        this.height = height;
        this.density = density;
        this.color = "blue";
        // A new Gate lets nobody in.
        this.allowedPlayers = new LinkedHashSet<>();
    }

    public Location getLocation() {
        return location;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getDensity() {
        return density;
    }

    public void setDensity(double density) {
        this.density = density;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getConnectedTo() {
        return connectedTo;
    }

    /** Null unlinks the Gate. */
    public void setConnectedTo(String connectedTo) {
        this.connectedTo = connectedTo;
    }

    public boolean isConnected() {
        // Any non-null name counts as linked, an empty string included.
        return connectedTo != null;
    }

    public void allowPlayer(UUID uuid) {
        // Adding an id already present changes nothing, and the set keeps the order of first
        // grant.
        allowedPlayers.add(uuid);
    }

    public void denyPlayer(UUID uuid) {
        allowedPlayers.remove(uuid);
    }

    public boolean isPlayerAllowed(UUID uuid) {
        return allowedPlayers.contains(uuid);
    }

    public Set<UUID> getAllowedPlayers() {
        // Hands out the live set, not a copy: changes made through it change who may enter.
        return allowedPlayers;
    }

    /** The allowed players as strings, as the config file holds them. */
    public List<String> getAllowedPlayerUUIDs() {
        // The strings follow the set's order, so the list keeps the order in which players were
        // allowed.
        List<String> uuids = new ArrayList<>();
        for (UUID uuid : allowedPlayers) {
            uuids.add(uuid.toString());
        }
        return uuids;
    }
}
