// Stand-in for the Minecraft server's API, written from TelraLorPortals' calls.
// It draws nothing: it counts the particles and sounds so that the stand-in server can report them.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.entity.Entity;

public class World {

    private final String name;
    private final List<Entity> entities = new ArrayList<>();
    // For each particle: count, then the smallest x, y, z, then the largest x, y, z.
    private final Map<Particle, double[]> particles = new EnumMap<>(Particle.class);
    private final Map<String, Integer> sounds = new TreeMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The entities in this world: the list itself, which entities keep up to date as they move. */
    public List<Entity> getEntities() {
        return entities;
    }

    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        if ((particle == Particle.DUST) != (data instanceof Particle.DustOptions)) {
            throw new IllegalArgumentException(particle + " does not take " + data);
        }
        double[] at = {location.getX(), location.getY(), location.getZ()};
        double[] seen = particles.computeIfAbsent(particle, p -> new double[] {0, at[0], at[1], at[2], at[0], at[1], at[2]});
        seen[0] += count;
        for (int i = 0; i < 3; i++) {
            seen[1 + i] = Math.min(seen[1 + i], at[i]);
            seen[4 + i] = Math.max(seen[4 + i], at[i]);
        }
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.merge(sound.name(), 1, Integer::sum);
    }

    /** The entities within x, y and z of the location on each axis. */
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                near.add(entity);
            }
        }
        return near;
    }

    /** Stand-in server: the particles and sounds since the last report, one line each; then forgets them. */
    public String report() {
        StringBuilder out = new StringBuilder();
        particles.forEach((particle, s) -> out.append(String.format(
                "particle %s: %d, x %.2f..%.2f, y %.2f..%.2f, z %.2f..%.2f%n",
                particle, (long) s[0], s[1], s[4], s[2], s[5], s[3], s[6])));
        sounds.forEach((sound, count) -> out.append("sound ").append(sound).append(": ").append(count).append('\n'));
        particles.clear();
        sounds.clear();
        return out.length() == 0 ? "no particles or sounds" : out.toString().trim();
    }
}
