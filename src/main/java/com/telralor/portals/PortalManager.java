/*
 * Keeps named portals in memory, stores them under the config's "portals" section, and runs a
 * per-tick task that draws each portal with particles and sounds and moves entity stacks through
 * connected pairs. Adding or removing a portal rewrites the whole section, and loading rebuilds
 * the map from it. A single tickCounter, advanced once per task run, is the shared clock for the
 * opening animation, the pulsing shapes, sound timing and per-player teleport cooldowns. A newly
 * added portal plays a 60-tick opening sequence and then a one-tick burst. Only when fully open
 * does it send a stack that carries at least one permitted player to the exit beside its connected
 * portal.
 */
package com.telralor.portals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class PortalManager {

    private final TelraLorPortals plugin;
    /**
     * Portals keyed by name. A portal's connected-to value is looked up as a key in this same map,
     * so renaming or removing an entry leaves any portal pointing at it unconnected.
     */
    private final Map<String, PortalData> portals;
    /**
     * Player UUID mapped to the tickCounter value at that player's last teleport. Comparisons use
     * ticks of this manager's task, not wall-clock time.
     */
    private final Map<UUID, Long> teleportCooldowns;
    /**
     * Portal name mapped to the tickCounter value when addPortal created it. Portals restored by
     * loadPortals get no entry here, so they skip the opening animation and are treated as fully
     * open at once.
     */
    private final Map<String, Long> portalSpawnTicks;
    private final Random random;
    /**
     * Incremented at the start of every task run, so it counts ticks since construction. All
     * timing in this class is measured against it.
     */
    private long tickCounter;

    private static final long COOLDOWN_TICKS = 60L;
    /**
     * The opening animation lasts this many ticks. At 20 ticks per second that is 3 seconds, and
     * the burst fires on exactly this tick.
     */
    private static final long OPEN_ANIM_TICKS = 60L;

    /**
     * Starts the render and teleport task right away, so the task is already running before any
     * portals are loaded or added.
     */
    public PortalManager(TelraLorPortals plugin) {
        this.plugin = plugin;
        this.portals = new HashMap<>();
        this.teleportCooldowns = new HashMap<>();
        this.portalSpawnTicks = new HashMap<>();
        this.random = new Random();
        this.tickCounter = 0;

        startPortalTask();
    }

    /**
     * Size and density come from the current config defaults. Reusing an existing name replaces
     * that portal, drops its connection, color and allowed list, and restarts its opening
     * animation from the current tick.
     */
    public void addPortal(String name, Location location) {
        double w = plugin.getConfig().getDouble("defaults.width", 1.5);
        double h = plugin.getConfig().getDouble("defaults.height", 2.5);
        double d = plugin.getConfig().getDouble("defaults.density", 1.0);
        PortalData data = new PortalData(name, location, w, h, d);
        portals.put(name, data);
        // Recording the current tick makes the task play the opening sequence. One tick later
        // elapsed is 1 and the eased progress starts just above 0.
        portalSpawnTicks.put(name, tickCounter);
        savePortals();
    }

    /**
     * The whole config section is rewritten after removal. Other portals connected to this name
     * keep that value, but they stop teleporting because the lookup in checkTeleport returns null.
     */
    public void removePortal(String name) {
        portals.remove(name);
        portalSpawnTicks.remove(name);
        savePortals();
    }

    public boolean portalExists(String name) {
        return portals.containsKey(name);
    }

    public PortalData getPortal(String name) {
        return portals.get(name);
    }

    /**
     * Returns the live map rather than a copy. Entries a caller adds or removes here are drawn by
     * the next tick but are neither saved nor given an opening animation.
     */
    public Map<String, PortalData> getPortals() {
        return portals;
    }

    /**
     * Rebuilds the map from config, but it leaves spawn ticks and cooldowns untouched. Entries
     * that are not sections or have no readable location are skipped silently. Per-portal width,
     * height and density fall back to the defaults section.
     */
    public void loadPortals() {
        portals.clear();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("portals");
        if (section == null) return;

        double defW = plugin.getConfig().getDouble("defaults.width", 1.5);
        double defH = plugin.getConfig().getDouble("defaults.height", 2.5);
        double defD = plugin.getConfig().getDouble("defaults.density", 1.0);

        for (String key : section.getKeys(false)) {
            ConfigurationSection ps = section.getConfigurationSection(key);
            if (ps == null) continue;

            Location loc = ps.getLocation("location");
            if (loc == null) continue;

            double width = ps.getDouble("width", defW);
            double height = ps.getDouble("height", defH);
            double density = ps.getDouble("density", defD);

            PortalData data = new PortalData(key, loc, width, height, density);

            // An empty string counts as not connected, matching the "" that savePortals writes for
            // unconnected portals.
            String connected = ps.getString("connected-to", null);
            if (connected != null && !connected.isEmpty()) {
                data.setConnectedTo(connected);
            }

            // A missing color falls back to "blue". The theme for a color name is resolved each
            // tick by PortalColorTheme.getTheme.
            String color = ps.getString("color", "blue");
            data.setColor(color);

            List<String> allowedList = ps.getStringList("allowed");
            // Each entry must parse as a UUID. Malformed strings are dropped one by one without
            // stopping the load, and they vanish from config on the next save.
            for (String uuidStr : allowedList) {
                try {
                    data.allowPlayer(UUID.fromString(uuidStr));
                } catch (IllegalArgumentException ignored) {
                }
            }

            portals.put(key, data);
        }
    }

    /**
     * Clearing the section first means entries for portals no longer in the map do not survive the
     * rewrite. saveConfig then writes the whole config to disk, so every add or remove costs a
     * full file write.
     */
    public void savePortals() {
        plugin.getConfig().set("portals", null);

        for (Map.Entry<String, PortalData> entry : portals.entrySet()) {
            String path = "portals." + entry.getKey();
            PortalData data = entry.getValue();

            plugin.getConfig().set(path + ".location", data.getLocation());
            plugin.getConfig().set(path + ".width", data.getWidth());
            plugin.getConfig().set(path + ".height", data.getHeight());
            plugin.getConfig().set(path + ".density", data.getDensity());
            plugin.getConfig().set(path + ".color", data.getColor());
            plugin.getConfig().set(path + ".connected-to", data.isConnected() ? data.getConnectedTo() : "");
            plugin.getConfig().set(path + ".allowed", data.getAllowedPlayerUUIDs());
        }
        plugin.saveConfig();
    }

    /**
     * Runs every server tick with no initial delay. For each portal it works out the opening
     * progress, draws the animation or the burst, then the portal body, and checks for teleports
     * only once progress reaches 1.0.
     */
    private void startPortalTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                tickCounter++;

                for (Map.Entry<String, PortalData> entry : portals.entrySet()) {
                    PortalData data = entry.getValue();
                    String portalName = entry.getKey();

                    // Stays at 1.0 for portals with no spawn tick and for any portal whose
                    // animation has finished.
                    double animProgress = 1.0;
                    Long spawnTick = portalSpawnTicks.get(portalName);
                    if (spawnTick != null) {
                        long elapsed = tickCounter - spawnTick;
                        if (elapsed < OPEN_ANIM_TICKS) {
                            animProgress = (double) elapsed / OPEN_ANIM_TICKS;
                            // Cubic ease-out makes the opening fast at first and slow at the end.
                            // At elapsed 30, linear 0.5 becomes 1 - 0.5^3 = 0.875.
                            animProgress = 1.0 - Math.pow(1.0 - animProgress, 3);
                            renderOpeningEffects(data, animProgress, elapsed);
                        } else if (elapsed == OPEN_ANIM_TICKS) {
                            renderOpeningBurst(data);
                        }
                    }

                    renderPortal(data, animProgress);
                    // During the opening animation progress is below 1.0, so nobody is teleported
                    // until the tick the burst plays and every tick after it.
                    if (animProgress >= 1.0) {
                        checkTeleport(data);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Draws the portal as layered ellipses in the vertical plane spanned by the right vector and
     * world up, so the opening faces along the portal location's yaw. Size and particle counts
     * scale with animProgress, which lets the same method draw the growing portal during the
     * opening.
     */
    private void renderPortal(PortalData data, double animProgress) {
        Location center = data.getLocation();
        World world = center.getWorld();
        if (world == null) return;

        PortalColorTheme theme = PortalColorTheme.getTheme(data.getColor());
        // Particle counts are computed as base times this value and truncated. With density 1.0,
        // the core gets 90 particles when fully open and 45 at progress 0.5.
        double densityMul = data.getDensity() * animProgress;
        // Breathes the size by up to 8 percent. One full pulse takes 2π / 0.1, about 63 ticks.
        double pulse = 1.0 + 0.08 * Math.sin(tickCounter * 0.1);
        double baseWidth = data.getWidth() * pulse * animProgress;
        double baseHeight = data.getHeight() * pulse * animProgress;

        // Below this progress the ellipse is too small to show, so nothing is drawn and no ambient
        // sounds play on that tick.
        if (animProgress <= 0.01) return;

        float yaw = center.getYaw();
        double yawRad = Math.toRadians(yaw);
        // For yaw 0 this is (-1, 0, 0), perpendicular to Bukkit's yaw-0 facing of +Z. The ellipse
        // width is laid along it.
        Vector right = new Vector(-Math.cos(yawRad), 0.0, -Math.sin(yawRad)).normalize();
        Vector up = new Vector(0, 1, 0);

        double spin = tickCounter * 0.15;

        // ========== LAYER 1: Deep void core (darkest) ==========
        int fillParticles = (int) (90 * densityMul);
        for (int i = 0; i < fillParticles; i++) {
            // Taking the square root of a uniform value spreads points evenly over the ellipse
            // area instead of bunching them at the center.
            double r = Math.sqrt(random.nextDouble());
            double t = random.nextDouble() * 2.0 * Math.PI;

            double w = baseWidth * r * Math.cos(t);
            double h = baseHeight * r * Math.sin(t);

            Vector wOffset = right.clone().multiply(w);
            Vector hOffset = up.clone().multiply(h);

            Location point = center.clone().add(wOffset).add(hOffset);

            // The radius bands set the colors: the inner 40 percent is darkest, the middle band is
            // a random mix with one chance in three of voidBlack, and the outer band is deepCore.
            if (r < 0.4) {
                world.spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, theme.darkVoid);
            } else if (r < 0.7) {
                Particle.DustOptions mid = random.nextInt(3) == 0 ? theme.voidBlack : theme.darkCore;
                world.spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, mid);
            } else {
                world.spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, theme.deepCore);
            }
        }

        // ========== LAYER 2: Counter-rotating energy rings ==========
        for (int ring = 0; ring < 3; ring++) {
            // The three rings sit at 0.4, 0.75 and 1.1 of the ellipse size and get 20, 30 and 40
            // points at full density. A ring that truncates to zero points skips its loop, so the
            // division by ringPoints never runs with zero.
            double ringRadius = 0.4 + ring * 0.35;
            int ringPoints = (int) ((20 + ring * 10) * densityMul);
            // Rings 0 and 2 turn one way and ring 1 the other, at 1.0, 1.3 and 1.6 times the base
            // spin.
            double ringSpeed = spin * (1.0 + ring * 0.3) * (ring % 2 == 0 ? 1 : -1);

            for (int i = 0; i < ringPoints; i++) {
                double t = 2.0 * Math.PI * i / ringPoints + ringSpeed;
                double w = baseWidth * ringRadius * Math.cos(t);
                double h = baseHeight * ringRadius * Math.sin(t);

                Vector wOffset = right.clone().multiply(w);
                Vector hOffset = up.clone().multiply(h);

                Location point = center.clone().add(wOffset).add(hOffset);

                Particle.DustOptions ringColor = ring == 0 ? theme.electric : ring == 1 ? theme.accent : theme.glow;
                world.spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, ringColor);
            }
        }

        // ========== LAYER 3: Outer edge glow ==========
        int edgeParticles = (int) (40 * densityMul);
        for (int i = 0; i < edgeParticles; i++) {
            double t = 2.0 * Math.PI * i / edgeParticles;
            // Eight sine lobes around the rim drift over time, so the edge wobbles by up to 0.15
            // blocks.
            double noise = 0.15 * Math.sin(t * 8 + tickCounter * 0.2);
            double w = (baseWidth + 0.1 + noise) * Math.cos(t);
            double h = (baseHeight + 0.1 + noise) * Math.sin(t);

            Vector wOffset = right.clone().multiply(w);
            Vector hOffset = up.clone().multiply(h);

            Location edgePoint = center.clone().add(wOffset).add(hOffset);
            world.spawnParticle(Particle.DUST, edgePoint, 1, 0.02, 0.02, 0.02, 0, theme.accent);
            world.spawnParticle(Particle.DUST, edgePoint, 1, 0.02, 0.02, 0.02, 0, theme.brightAccent);

            // Every third rim point adds a wider edge-colored puff and an end rod spark, and every
            // second point adds reverse-portal particles. Both are tied to the loop index, so they
            // stay at fixed angles.
            if (i % 3 == 0) {
                world.spawnParticle(Particle.DUST, edgePoint, 1, 0.05, 0.05, 0.05, 0, theme.edge);
                world.spawnParticle(Particle.END_ROD, edgePoint, 1, 0.03, 0.03, 0.03, 0.005);
            }

            if (i % 2 == 0) {
                world.spawnParticle(Particle.REVERSE_PORTAL, edgePoint, 2, 0.1, 0.15, 0.1, 0.02);
            }
        }

        // ========== LAYER 4: Outer corona ==========
        int haloPoints = (int) (30 * densityMul);
        // The corona is a sparse ring 0.35 blocks outside the ellipse, with a 0.1 spread that
        // blurs it.
        for (int i = 0; i < haloPoints; i++) {
            double t = 2.0 * Math.PI * i / haloPoints;
            double w = (baseWidth + 0.35) * Math.cos(t);
            double h = (baseHeight + 0.35) * Math.sin(t);

            Vector wOffset = right.clone().multiply(w);
            Vector hOffset = up.clone().multiply(h);

            Location haloPoint = center.clone().add(wOffset).add(hOffset);
            world.spawnParticle(Particle.DUST, haloPoint, 1, 0.1, 0.1, 0.1, 0, theme.electric);
        }

        // ========== LAYER 5: Energy tendrils ==========
        int tendrils = 5;
        for (int t = 0; t < tendrils; t++) {
            double baseAngle = 2.0 * Math.PI * t / tendrils + spin * 0.4;
            // Tendril length swings between 0.4 and 1.2 blocks. Each tendril has its own phase
            // offset, so they do not pulse together.
            double tendrilLength = 0.8 + 0.4 * Math.sin(tickCounter * 0.15 + t);

            for (double d = 0; d < tendrilLength; d += 0.15) {
                double angle = baseAngle + d * 0.5;
                double tendrilRadius = baseWidth + 0.3 + d;
                double w = tendrilRadius * Math.cos(angle);
                double h = (baseHeight + 0.3 + d * 0.6) * Math.sin(angle);

                Vector wOffset = right.clone().multiply(w);
                Vector hOffset = up.clone().multiply(h);

                Location tendrilPoint = center.clone().add(wOffset).add(hOffset);
                Particle.DustOptions tendrilColor = d < tendrilLength * 0.5 ? theme.accent : theme.brightAccent;
                world.spawnParticle(Particle.DUST, tendrilPoint, 1, 0.02, 0.02, 0.02, 0, tendrilColor);
            }
        }

        // ========== LAYER 6: Ground crack effects ==========
        Location groundCenter = center.clone().add(0, -baseHeight, 0);
        for (int i = 0; i < 6; i++) {
            double angle = 2.0 * Math.PI * i / 6.0 + spin * 0.2;
            // Each of the six spokes is 1.0 to 2.0 blocks long, sampled every 0.2 blocks. The
            // first half block is electric-colored and the rest accent.
            double crackLength = 1.5 + 0.5 * Math.sin(tickCounter * 0.1 + i);

            for (double d = 0; d < crackLength; d += 0.2) {
                double x = Math.cos(angle) * d;
                double z = Math.sin(angle) * d;
                Location crackPoint = groundCenter.clone().add(x, 0.05, z);
                Particle.DustOptions crackColor = d < 0.5 ? theme.electric : theme.accent;
                world.spawnParticle(Particle.DUST, crackPoint, 1, 0.02, 0, 0.02, 0, crackColor);

                if (random.nextDouble() < 0.15) {
                    world.spawnParticle(Particle.SOUL_FIRE_FLAME, crackPoint, 1, 0.05, 0.1, 0.05, 0.01);
                }
            }
        }

        // ========== LAYER 7: Floating particles in surrounding area ==========
        int ambientCount = (int) (15 * densityMul);
        // Ambient points are uniform in a 6 by 5 by 6 box around the center. They do not follow
        // the portal's orientation.
        for (int i = 0; i < ambientCount; i++) {
            double rx = (random.nextDouble() - 0.5) * 6.0;
            double ry = (random.nextDouble() - 0.5) * 5.0;
            double rz = (random.nextDouble() - 0.5) * 6.0;
            Location ambientPoint = center.clone().add(rx, ry, rz);
            if (random.nextBoolean()) {
                world.spawnParticle(Particle.REVERSE_PORTAL, ambientPoint, 1, 0, 0, 0, 0.05);
            } else {
                world.spawnParticle(Particle.DUST, ambientPoint, 1, 0, 0, 0, 0, theme.electric);
            }
        }

        // Enchant sparkles
        if (random.nextDouble() < 0.3) {
            double rx = (random.nextDouble() - 0.5) * 3.0;
            double ry = (random.nextDouble() - 0.5) * 3.0;
            double rz = (random.nextDouble() - 0.5) * 3.0;
            world.spawnParticle(Particle.ENCHANT, center.clone().add(rx, ry, rz), 3, 0.2, 0.2, 0.2, 0.5);
        }

        // ========== LAYER 8: Lightning flashes ==========
        if (random.nextDouble() < 0.02) {
            for (int i = 0; i < 30; i++) {
                double r = Math.sqrt(random.nextDouble()) * baseWidth;
                double angle = random.nextDouble() * 2.0 * Math.PI;
                double w = r * Math.cos(angle);
                double h = r * 1.6 * Math.sin(angle);
                Vector wOffset = right.clone().multiply(w);
                Vector hOffset = up.clone().multiply(h);
                Location flashPoint = center.clone().add(wOffset).add(hOffset);
                world.spawnParticle(Particle.DUST, flashPoint, 1, 0, 0, 0, 0, theme.glow);
                world.spawnParticle(Particle.DUST, flashPoint, 1, 0, 0, 0, 0, theme.edge);
            }
            world.playSound(center, Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.3f, 1.5f);
        }

        // ========== Ambient sounds ==========
        if (tickCounter % 40 == 0) {
            world.playSound(center, Sound.BLOCK_BEACON_AMBIENT, 0.6f, 0.3f);
        }
        if (tickCounter % 100 == 0) {
            world.playSound(center, Sound.AMBIENT_BASALT_DELTAS_MOOD, 0.3f, 0.5f);
        }
        if (random.nextDouble() < 0.01) {
            world.playSound(center, Sound.ENTITY_ENDERMAN_STARE, 0.15f, 0.1f);
        }
    }

    /**
     * Called only while elapsed is under 60, with eased progress. The phases split on that eased
     * value: solving 1 - (1 - x)^3 = 0.33 and 0.66 gives x ≈ 0.125 and 0.30, so phase 1 covers
     * about ticks 1 to 7, phase 2 about 8 to 18, and phase 3 the rest.
     */
    private void renderOpeningEffects(PortalData data, double animProgress, long elapsed) {
        Location center = data.getLocation();
        World world = center.getWorld();
        if (world == null) return;

        PortalColorTheme theme = PortalColorTheme.getTheme(data.getColor());
        float yaw = center.getYaw();
        double yawRad = Math.toRadians(yaw);
        Vector right = new Vector(-Math.cos(yawRad), 0.0, -Math.sin(yawRad)).normalize();

        // Phase 1 (0-33%): Gathering / charging
        if (animProgress < 0.33) {
            world.spawnParticle(Particle.DUST, center, 5, 0.05, 0.05, 0.05, 0, theme.glow);
            world.spawnParticle(Particle.DUST, center, 5, 0.05, 0.05, 0.05, 0, theme.edge);
            world.spawnParticle(Particle.END_ROD, center, 3, 0.1, 0.1, 0.1, 0.02);
            for (int i = 0; i < 8; i++) {
                // The spark cloud widens as progress rises, reaching at most about 1 by 1.3 by 1
                // blocks by the end of phase 1.
                double rx = (random.nextDouble() - 0.5) * animProgress * 3.0;
                double ry = (random.nextDouble() - 0.5) * animProgress * 4.0;
                double rz = (random.nextDouble() - 0.5) * animProgress * 3.0;
                Location sparkPoint = center.clone().add(rx, ry, rz);
                world.spawnParticle(Particle.DUST, sparkPoint, 1, 0, 0, 0, 0, theme.electric);
            }
            if (elapsed % 5 == 0) {
                // Pitch rises with progress, from 0.5 to about 0.83.
                float pitch = 0.5f + (float) animProgress;
                world.playSound(center, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.8f, pitch);
            }
        }

        // Phase 2 (33-66%): Tearing open / vertical line
        if (animProgress >= 0.33 && animProgress < 0.66) {
            // Maps eased progress 0.33 to 0.66 onto 0 to 1. The tear then grows from nothing to
            // the full portal height above and below the center.
            double tearProgress = (animProgress - 0.33) / 0.33;
            double tearHeight = data.getHeight() * tearProgress;

            // The tear is a straight world-vertical line. Only its sparks use the right vector,
            // and they jump up to 1.5 blocks to either side.
            for (double y = -tearHeight; y <= tearHeight; y += 0.15) {
                Location tearPoint = center.clone().add(0, y, 0);
                world.spawnParticle(Particle.DUST, tearPoint, 1, 0.02, 0, 0.02, 0, theme.edge);
                world.spawnParticle(Particle.DUST, tearPoint, 1, 0.02, 0, 0.02, 0, theme.glow);

                if (random.nextDouble() < 0.3) {
                    double sparkDist = random.nextDouble() * 1.5;
                    Vector sparkDir = right.clone().multiply(random.nextBoolean() ? sparkDist : -sparkDist);
                    Location sparkLoc = tearPoint.clone().add(sparkDir);
                    world.spawnParticle(Particle.DUST, sparkLoc, 1, 0.05, 0.05, 0.05, 0, theme.brightAccent);
                }
            }

            if (elapsed % 8 == 0) {
                world.playSound(center, Sound.ENTITY_ENDER_DRAGON_GROWL, 0.3f, 2.0f);
            }

            if (elapsed % 4 == 0) {
                world.playSound(center, Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 0.5f, 0.3f);
            }
        }

        // Phase 3 (66-100%): Expanding + energy suction
        if (animProgress >= 0.66) {
            // Maps eased progress 0.66 to 1.0 onto 0 to 1. The ring radius grows toward 1.5 times
            // the portal width.
            double expandProgress = (animProgress - 0.66) / 0.34;
            int ringParticles = 20;
            double ringRadius = expandProgress * data.getWidth() * 1.5;

            for (int i = 0; i < ringParticles; i++) {
                double t = 2.0 * Math.PI * i / ringParticles;
                double rx = ringRadius * Math.cos(t);
                // The ring is squashed to 30 percent vertically and lies in the portal's own
                // plane, not the horizontal plane.
                double ry = ringRadius * 0.3 * Math.sin(t);
                Vector wOffset = right.clone().multiply(rx);
                Location ringPoint = center.clone().add(wOffset).add(0, ry, 0);
                world.spawnParticle(Particle.DUST, ringPoint, 1, 0, 0, 0, 0, theme.accent);
            }

            for (int i = 0; i < 10; i++) {
                // Reverse-portal particles appear 3 to 6 blocks out horizontally and drift inward,
                // which gives the pull toward the center.
                double dist = 3.0 + random.nextDouble() * 3.0;
                double angle = random.nextDouble() * 2.0 * Math.PI;
                double rx = Math.cos(angle) * dist;
                double ry = (random.nextDouble() - 0.5) * dist;
                double rz = Math.sin(angle) * dist;
                Location suctionPoint = center.clone().add(rx, ry, rz);
                world.spawnParticle(Particle.REVERSE_PORTAL, suctionPoint, 2, 0.1, 0.1, 0.1, 0.1);
            }

            if (elapsed % 6 == 0) {
                float pitch = 0.3f + (float) expandProgress * 0.7f;
                world.playSound(center, Sound.BLOCK_BEACON_POWER_SELECT, 0.5f, pitch);
            }
        }

        // Continuous ambient sound during opening
        if (elapsed % 10 == 0) {
            world.playSound(center, Sound.BLOCK_PORTAL_AMBIENT, 0.4f, 0.3f);
        }
    }

    /**
     * Plays on the single tick where elapsed equals the animation length, as one large burst of
     * particles and four sounds at the center.
     */
    private void renderOpeningBurst(PortalData data) {
        Location center = data.getLocation();
        World world = center.getWorld();
        if (world == null) return;

        PortalColorTheme theme = PortalColorTheme.getTheme(data.getColor());
        world.spawnParticle(Particle.REVERSE_PORTAL, center, 100, 0.5, 0.8, 0.5, 0.3);
        world.spawnParticle(Particle.END_ROD, center, 50, 0.3, 0.5, 0.3, 0.15);
        world.spawnParticle(Particle.DUST, center, 40, 1.0, 1.5, 1.0, 0, theme.glow);
        world.spawnParticle(Particle.DUST, center, 40, 1.0, 1.5, 1.0, 0, theme.brightAccent);
        world.spawnParticle(Particle.ENCHANT, center, 60, 1.5, 2.0, 1.5, 1.0);
        world.spawnParticle(Particle.SOUL_FIRE_FLAME, center, 20, 1.0, 1.5, 1.0, 0.05);

        world.playSound(center, Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 1.0f, 0.5f);
        world.playSound(center, Sound.ENTITY_WITHER_SPAWN, 0.6f, 1.5f);
        world.playSound(center, Sound.ENTITY_ENDER_DRAGON_GROWL, 0.4f, 1.8f);
        world.playSound(center, Sound.BLOCK_END_PORTAL_SPAWN, 0.8f, 1.2f);
    }

    /**
     * Teleports root entities near an open, connected portal together with their rider stacks.
     * Each stack needs at least one permitted player, and none of its players may be on cooldown.
     */
    private void checkTeleport(PortalData portalData) {
        if (!portalData.isConnected()) return;

        // The destination portal has to exist in this manager's map. A connection to a missing
        // name just disables teleporting.
        PortalData destinationPortal = portals.get(portalData.getConnectedTo());
        if (destinationPortal == null) return;

        Location center = portalData.getLocation();
        double portalWidth = portalData.getWidth();
        double portalHeight = portalData.getHeight();

        World world = center.getWorld();
        if (world == null) return;

        Location target = destinationPortal.getLocation().clone();
        float destYaw = target.getYaw();
        double destYawRad = Math.toRadians(destYaw);

        // Bukkit points yaw 0 toward +Z and derives the facing as (-sin yaw, 0, cos yaw). This
        // offset is that facing negated and stretched to the destination's width + 2, one block
        // past its trigger radius (width + 1), so a traveller who stays at the exit is not sent
        // straight back. Yaw 0 and the default width of 1.5 give (0, 0, -3.5).
        Vector exitOffset = new Vector(Math.sin(destYawRad), 0, -Math.cos(destYawRad)).multiply(destinationPortal.getWidth() + 2.0);
        Location exitPoint = target.clone().add(exitOffset);
        exitPoint.setYaw(destYaw);
        exitPoint.setPitch(0);

        // Both half-extents include one extra block. The box query is trimmed below to a sphere of
        // radius width + 1, so with the default width of 1.5 the trigger reaches 2.5 blocks from
        // the center in every direction.
        double searchW = portalWidth + 1.0;
        double searchH = portalHeight + 1.0;

        for (Entity entity : world.getNearbyEntities(center, searchW, searchH, searchW)) {
            if (!(entity instanceof LivingEntity)) continue;

            Location eLoc = entity.getLocation();

            if (eLoc.distanceSquared(center) > searchW * searchW) continue;
            // Only the bottom of each stack is handled here. Its riders are reached through the
            // root, so a rider is never processed on its own.
            if (entity.getVehicle() != null) continue;

            List<Player> involvedPlayers = new ArrayList<>();
            collectPlayers(entity, involvedPlayers);

            // Stacks with no player anywhere in them, such as a lone mob or a minecart of mobs,
            // are never teleported.
            if (involvedPlayers.isEmpty()) continue;

            boolean onCooldown = false;
            for (Player p : involvedPlayers) {
                Long lastTp = teleportCooldowns.get(p.getUniqueId());
                // One player on cooldown holds back the whole stack. 60 ticks is 3 seconds at 20
                // ticks per second.
                if (lastTp != null && tickCounter - lastTp < COOLDOWN_TICKS) {
                    onCooldown = true;
                    break;
                }
            }
            if (onCooldown) continue;

            // A single permitted player is enough to move the whole stack. Denied players in it
            // are ejected further down.
            boolean anyPermitted = false;
            for (Player p : involvedPlayers) {
                if (isPermitted(p, portalData)) {
                    anyPermitted = true;
                    break;
                }
            }

            if (!anyPermitted) {
                // The deny message goes out only when enabled in config, and only on ticks
                // divisible by 20. Someone standing in the portal therefore sees it about once a
                // second instead of every tick.
                if (showDenyMessage() && tickCounter % 20 == 0) {
                    for (Player p : involvedPlayers) {
                        p.sendMessage("\u00A7cYou do not have permission to enter this Gate.");
                    }
                }
                continue;
            }

            List<Entity> allPassengers = new ArrayList<>();
            collectAllPassengers(entity, allPassengers);

            if (allPassengers.isEmpty()) {
                // Entity without passengers
                if (entity instanceof Player && !isPermitted((Player) entity, portalData)) {
                    if (showDenyMessage() && tickCounter % 20 == 0) {
                        ((Player) entity).sendMessage("\u00A7cYou do not have permission to enter this Gate.");
                    }
                    continue;
                }

                // This runs only when the root carries no riders. Cooldown and notification apply
                // only when that root is a player.
                entity.teleport(exitPoint);

                if (entity instanceof Player) {
                    teleportCooldowns.put(((Player) entity).getUniqueId(), tickCounter);
                    notifyTeleport((Player) entity);
                }
                continue;
            }

            // Has riders/passengers
            List<Entity> toTeleport = new ArrayList<>();
            // Player passengers who lack permission go here. They are set down beside the source
            // portal, while everyone else travels.
            List<Entity> toEject = new ArrayList<>();

            // The ridden entity (root of chain)
            toTeleport.add(entity);

            for (Entity passenger : allPassengers) {
                if (passenger instanceof Player pp) {
                    if (isPermitted(pp, portalData)) {
                        toTeleport.add(passenger);
                    } else {
                        toEject.add(passenger);
                    }
                } else {
                    // Non-player passengers always go along with the root entity
                    toTeleport.add(passenger);
                }
            }

            // Remove all passengers from their vehicles BEFORE teleporting
            for (Entity passenger : allPassengers) {
                // Each passenger comes off its own vehicle first, deeper riders included, so the
                // root and each rider are teleported as separate entities.
                passenger.getVehicle().removePassenger(passenger);
            }

            // Eject denied players to safe location
            for (Entity denied : toEject) {
                // The spot is always 2 blocks toward +Z from the portal center, whatever the
                // portal's yaw. Ejected players get no cooldown entry.
                Location safeSpot = center.clone().add(0, 0, 2.0);
                denied.teleport(safeSpot);

                if (showDenyMessage() && denied instanceof Player) {
                    ((Player) denied).sendMessage("\u00A7cYou do not have permission to enter this Gate. You have been dismounted.");
                }
            }

            // Teleport root entity to exit point
            entity.teleport(exitPoint);

            // Teleport all permitted passengers to exit point and re-mount onto root
            for (Entity permitted : toTeleport) {
                // The root is already at the exit. Only the riders still need to be moved and
                // mounted.
                if (permitted == entity) continue;
                permitted.teleport(exitPoint);
                // Every permitted rider is mounted straight onto the root. A rider that sat on
                // another rider now rides the root directly, so nested stacks come out flattened.
                entity.addPassenger(permitted);
            }

            // Notifications & cooldowns
            for (Entity permitted : toTeleport) {
                // Every player who arrives, rider or root, gets the same cooldown tick and the
                // entry message. That keeps the stack from bouncing back as one group.
                if (permitted instanceof Player) {
                    teleportCooldowns.put(((Player) permitted).getUniqueId(), tickCounter);
                    notifyTeleport((Player) permitted);
                }
            }
        }
    }

    /**
     * The bypass permission node overrides the portal's allowed list, so an empty list admits only
     * bypass holders.
     */
    private boolean isPermitted(Player player, PortalData portalData) {
        return player.hasPermission("sololevelingportals.bypass")
                || portalData.isPlayerAllowed(player.getUniqueId());
    }

    private boolean showDenyMessage() {
        // Read from config on each call. A missing key counts as false, so deny messages are off
        // unless configured.
        return plugin.getConfig().getBoolean("show-deny-message", false);
    }

    private void notifyTeleport(Player player) {
        player.sendMessage("\u00A75You have entered the Gate.");
        player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
    }

    /**
     * Depth-first walk that adds the entity itself if it is a player, then every player among its
     * passengers at any depth.
     */
    private void collectPlayers(Entity entity, List<Player> result) {
        if (entity instanceof Player) {
            result.add((Player) entity);
        }
        for (Entity passenger : entity.getPassengers()) {
            collectPlayers(passenger, result);
        }
    }

    /**
     * Unlike collectPlayers, this leaves out the starting entity and gathers every rider below it,
     * parent before child. An entity with no riders yields an empty list.
     */
    private void collectAllPassengers(Entity entity, List<Entity> result) {
        for (Entity passenger : entity.getPassengers()) {
            result.add(passenger);
            collectAllPassengers(passenger, result);
        }
    }
}
