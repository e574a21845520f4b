// Stand-in for the Minecraft server's API, written from TelraLorPortals' calls.
package org.bukkit;

public enum Particle {
    DUST, REVERSE_PORTAL, END_ROD, ENCHANT, SOUL_FIRE_FLAME;

    public static class DustOptions {

        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
