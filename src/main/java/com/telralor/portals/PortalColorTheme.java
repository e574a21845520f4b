/*
 * Holds named particle color palettes for portal effects. A static block fills a lowercase-keyed
 * map with eight themes when the class loads. Each theme is built from nine dust settings, each an
 * RGB color plus a particle size, made by the dust helper. Callers fetch a palette with getTheme,
 * which falls back to blue for unknown names. They check user input with isValidTheme and list the
 * choices with getThemeNames.
 */
package com.telralor.portals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.Particle;

public class PortalColorTheme {

    /**
     * Each field is one color role of the palette. Every theme fills all nine with non-null values
     * from dust, so a renderer can read any role without a null check.
     */
    public final Particle.DustOptions deepCore;
    public final Particle.DustOptions darkCore;
    public final Particle.DustOptions electric;
    public final Particle.DustOptions accent;
    public final Particle.DustOptions brightAccent;
    /**
     * In every theme the two void roles are the darkest colors and the largest particles, sizes
     * 2.5 and 3.0.
     */
    public final Particle.DustOptions voidBlack;
    public final Particle.DustOptions darkVoid;
    /**
     * In each theme glow and edge are the smallest particles, sizes 0.8 and 0.6.
     */
    public final Particle.DustOptions glow;
    public final Particle.DustOptions edge;

    /**
     * Private, so the only instances are the ones the static block registers.
     */
    private PortalColorTheme(
            Particle.DustOptions deepCore,
            Particle.DustOptions darkCore,
            Particle.DustOptions electric,
            Particle.DustOptions accent,
            Particle.DustOptions brightAccent,
            Particle.DustOptions voidBlack,
            Particle.DustOptions darkVoid,
            Particle.DustOptions glow,
            Particle.DustOptions edge
    ) {
        this.deepCore = deepCore;
        this.darkCore = darkCore;
        this.electric = electric;
        this.accent = accent;
        this.brightAccent = brightAccent;
        this.voidBlack = voidBlack;
        this.darkVoid = darkVoid;
        this.glow = glow;
        this.edge = edge;
    }

    /**
     * Every key is lowercase, which is why both lookups lowercase their input first. Only the
     * static block writes to this map.
     */
    private static final Map<String, PortalColorTheme> THEMES = new HashMap<>();

    static {
        // BLUE
        THEMES.put("blue", new PortalColorTheme(
                dust(0, 10, 180, 1.8f),
                dust(0, 0, 100, 2.0f),
                dust(30, 80, 255, 1.2f),
                dust(120, 0, 200, 1.5f),
                dust(180, 50, 255, 1.0f),
                dust(5, 0, 15, 2.5f),
                dust(2, 0, 8, 3.0f),
                dust(0, 200, 255, 0.8f),
                dust(200, 180, 255, 0.6f)
        ));

        // RED
        THEMES.put("red", new PortalColorTheme(
                dust(180, 0, 0, 1.8f),
                dust(100, 0, 0, 2.0f),
                dust(255, 30, 30, 1.2f),
                dust(200, 0, 50, 1.5f),
                dust(255, 50, 80, 1.0f),
                dust(15, 0, 0, 2.5f),
                dust(8, 0, 0, 3.0f),
                dust(255, 100, 0, 0.8f),
                dust(255, 180, 150, 0.6f)
        ));

        // GOLD
        THEMES.put("gold", new PortalColorTheme(
                dust(180, 140, 0, 1.8f),
                dust(100, 70, 0, 2.0f),
                dust(255, 200, 30, 1.2f),
                dust(200, 150, 0, 1.5f),
                dust(255, 220, 50, 1.0f),
                dust(15, 10, 0, 2.5f),
                dust(8, 5, 0, 3.0f),
                dust(255, 230, 100, 0.8f),
                dust(255, 240, 200, 0.6f)
        ));

        // GREEN
        THEMES.put("green", new PortalColorTheme(
                dust(0, 180, 30, 1.8f),
                dust(0, 100, 20, 2.0f),
                dust(30, 255, 80, 1.2f),
                dust(0, 200, 100, 1.5f),
                dust(50, 255, 130, 1.0f),
                dust(0, 15, 5, 2.5f),
                dust(0, 8, 2, 3.0f),
                dust(100, 255, 150, 0.8f),
                dust(180, 255, 200, 0.6f)
        ));

        // PURPLE
        THEMES.put("purple", new PortalColorTheme(
                dust(100, 0, 180, 1.8f),
                dust(60, 0, 100, 2.0f),
                dust(150, 30, 255, 1.2f),
                dust(180, 0, 200, 1.5f),
                dust(220, 50, 255, 1.0f),
                dust(10, 0, 15, 2.5f),
                dust(5, 0, 8, 3.0f),
                dust(180, 100, 255, 0.8f),
                dust(220, 180, 255, 0.6f)
        ));

        // CYAN
        THEMES.put("cyan", new PortalColorTheme(
                dust(0, 150, 180, 1.8f),
                dust(0, 80, 100, 2.0f),
                dust(0, 220, 255, 1.2f),
                dust(0, 180, 200, 1.5f),
                dust(80, 230, 255, 1.0f),
                dust(0, 10, 15, 2.5f),
                dust(0, 5, 8, 3.0f),
                dust(100, 240, 255, 0.8f),
                dust(200, 240, 255, 0.6f)
        ));

        // WHITE
        THEMES.put("white", new PortalColorTheme(
                dust(200, 200, 220, 1.8f),
                dust(150, 150, 170, 2.0f),
                dust(240, 240, 255, 1.2f),
                dust(180, 180, 200, 1.5f),
                dust(250, 250, 255, 1.0f),
                dust(10, 10, 15, 2.5f),
                dust(5, 5, 8, 3.0f),
                dust(230, 230, 255, 0.8f),
                dust(255, 255, 255, 0.6f)
        ));

        // PINK
        THEMES.put("pink", new PortalColorTheme(
                dust(200, 50, 130, 1.8f),
                dust(130, 20, 80, 2.0f),
                dust(255, 100, 180, 1.2f),
                dust(220, 50, 150, 1.5f),
                dust(255, 130, 200, 1.0f),
                dust(15, 2, 8, 2.5f),
                dust(8, 0, 5, 3.0f),
                dust(255, 150, 200, 0.8f),
                dust(255, 200, 230, 0.6f)
        ));
    }

    /**
     * Lowercases the name and falls back to the blue entry, so an unknown name such as "orange"
     * yields the blue palette instead of null. A null name throws NullPointerException from
     * toLowerCase.
     */
    public static PortalColorTheme getTheme(String name) {
        return THEMES.getOrDefault(name.toLowerCase(), THEMES.get("blue"));
    }

    /**
     * Case-insensitive, so "Gold" and "GOLD" both match the "gold" key. Check with this before
     * storing a name, since getTheme never reports a miss.
     */
    public static boolean isValidTheme(String name) {
        return THEMES.containsKey(name.toLowerCase());
    }

    /**
     * Returns a fixed list rather than the map's keys. A theme added in the static block also
     * needs an entry here, or it is valid but never offered.
     */
    public static List<String> getThemeNames() {
        return Arrays.asList("blue", "red", "gold", "green", "purple", "cyan", "white", "pink");
    }

    /**
     * Color.fromRGB rejects components outside 0 to 255, so every table value must stay in that
     * range.
     */
    private static Particle.DustOptions dust(int r, int g, int b, float size) {
        return new Particle.DustOptions(Color.fromRGB(r, g, b), size);
    }
}
