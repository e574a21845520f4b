/*
 * Drives the plug-in end to end through a StandInServer: each test starts a fresh server in an
 * empty folder, joins players and types /slportal lines as them. It then advances ticks and checks
 * chat messages, the saved config.yml and where entities stand. say clears a player's messages
 * before each line, so its result holds only that command's replies. config re-reads the file, so
 * checks see only what the plug-in has written.
 */
package com.telralor.portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telralor.standin.StandInServer;

/** Runs the plug-in in the stand-in server, as the README's start command does. */
class TelraLorPortalsTest {

    /**
     * JUnit gives every test a new empty directory, so config.yml is written fresh each time; the
     * restart test reuses it to read the saved Gates back.
     */
    @TempDir
    File folder;
    private StandInServer server;
    private Player alice;

    @BeforeEach
    void start() throws Exception {
        // The constructor reads plugin.yml from target/classes and enables the plug-in, so the
        // main classes must be compiled first; without plugin.yml it throws.
        server = new StandInServer(folder, new File("target/classes"));
        // Alice, who types the commands, faces -X (yaw 90) far from the Gates.
        alice = join("alice 100 64 100 90");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private Player join(String line) {
        server.run("join " + line);
        return Bukkit.getPlayerExact(line.split(" ")[0]);
    }

    private String say(Player player, String args) {
        player.getMessages().clear();
        // A line that starts with a name and then a slash is sent as that player rather than the
        // console.
        server.run(player.getName() + " /slportal " + args);
        return String.join("\n", player.getMessages());
    }

    private File configFile() {
        return new File(folder, "plugins/TelraLorPortals/config.yml");
    }

    private FileConfiguration config() {
        // Read from disk on each call, so assertions see the saved state rather than the plug-in's
        // memory.
        return FileConfiguration.load(configFile());
    }

    /** Gate a at 0 65 0 and gate b at 20 65 0, both facing -X, and linked. */
    private void linkGates() {
        say(alice, "create a 0 65 0");
        say(alice, "create b 20 65 0");
        say(alice, "connect a b");
    }

    private void openLinkedGates() {
        linkGates();
        // Sixty ticks is exactly the opening time: the sixty-tick test shows no travel after 59
        // and travel on the 60th.
        server.tick(60);
    }

    private static void assertAt(double x, double y, double z, Entity entity) {
        Location at = entity.getLocation();
        assertEquals(x, at.getX(), 1e-9);
        assertEquals(y, at.getY(), 1e-9);
        assertEquals(z, at.getZ(), 1e-9);
    }

    @Test
    void startWritesDefaultsRegistersTheCommandAndRendersEachTick() {
        FileConfiguration config = config();
        assertEquals(1.5, config.getDouble("defaults.width", 0));
        assertEquals(2.5, config.getDouble("defaults.height", 0));
        assertEquals(1.0, config.getDouble("defaults.density", 0));
        // The fallback true makes a missing key fail the check, so the default must be written as
        // false.
        assertFalse(config.getBoolean("show-deny-message", true));

        say(alice, "create a 0 65 0");
        // Each tick call returns only what was drawn since the last report, which it clears;
        // tick(70) swallows the opening, and the next tick(1) shows a later tick still draws dust.
        assertTrue(server.tick(1).contains("particle DUST"));
        server.tick(70);
        assertTrue(server.tick(1).contains("particle DUST"));
    }

    @Test
    void helpListsSubCommandsAndTheConsoleIsRefused() {
        assertTrue(say(alice, "").contains("/slportal create <name> [x y z]"));
        assertTrue(say(alice, "teleport").contains("/slportal reload"));
        server.run("/slportal list");
        // A line with no player name comes from the console, and its whole message list equals
        // just the refusal.
        assertEquals(List.of("Only players can use this command."), server.getConsoleMessages());
    }

    @Test
    void createAtCoordinatesOrInFrontOfThePlayer() {
        assertTrue(say(alice, "create A 1 65 2").contains("Gate Created!"));
        // Created as A but found as a: the test expects Gate names in lower case.
        assertTrue(say(alice, "info a").contains("world @ 1, 65, 2"));
        // Two blocks in front of a player facing -X, one block up.
        say(alice, "create b");
        // From alice at 100 64 100 with yaw 90: x 100 - 2 = 98, y 64 + 1 = 65, z stays 100.
        assertTrue(say(alice, "info b").contains("world @ 98, 65, 100"));

        assertTrue(say(alice, "create a 5 5 5").contains("already exists"));
        assertTrue(say(alice, "create c x 65 2").contains("Invalid coordinates"));
        assertFalse(say(alice, "list").contains("§bc "));
    }

    @Test
    void removeDestroysTheGateAndItsSavedEntry() {
        say(alice, "create a 0 65 0");
        assertTrue(say(alice, "remove a").contains("Gate Destroyed!"));
        assertNull(config().getConfigurationSection("portals.a"));
        assertTrue(say(alice, "remove a").contains("No portal found"));
    }

    @Test
    void allowAndDenyChangeWhoMayEnter() {
        Player bob = join("bob 50 64 50");
        say(alice, "create a 0 65 0");
        // The name typed as Bob resolves to the online player bob, and the reply uses that name.
        assertTrue(say(alice, "allow a Bob").contains("Granted §ebob"));
        assertTrue(bob.getMessages().contains("§5§lYou have been granted access to a Gate: §da"));
        assertEquals(List.of(bob.getUniqueId().toString()), config().getStringList("portals.a.allowed"));

        assertTrue(say(alice, "deny a bob").contains("Revoked §ebob"));
        assertTrue(config().getStringList("portals.a.allowed").isEmpty());
        // A name with no online player is refused.
        assertTrue(say(alice, "allow a carol").contains("Player 'carol' is not online."));
    }

    @Test
    void setChangesSizeDensityAndColourWithinTheirRanges() {
        say(alice, "create a 0 65 0");
        say(alice, "set a width 3");
        say(alice, "set a height 4.5");
        say(alice, "set a density 0.5");
        // The colour is accepted in upper case and saved in lower case.
        assertTrue(say(alice, "set a color RED").contains("color set to §bred"));
        FileConfiguration config = config();
        assertEquals(3.0, config.getDouble("portals.a.width", 0));
        assertEquals(4.5, config.getDouble("portals.a.height", 0));
        assertEquals(0.5, config.getDouble("portals.a.density", 0));
        assertEquals("red", config.getString("portals.a.color", null));

        // Each refused value leaves the old one in place, as the final info line still shows 3.0,
        // 4.5 and 0.5.
        assertTrue(say(alice, "set a width 10.5").contains("Width must be between 0.5 and 10.0."));
        assertTrue(say(alice, "set a height 0.4").contains("Height must be between 0.5 and 10.0."));
        assertTrue(say(alice, "set a density 5.1").contains("Density must be between 0.1 and 5.0."));
        assertTrue(say(alice, "set a width wide").contains("Value must be a number."));
        assertTrue(say(alice, "set a depth 2").contains("Unknown property 'depth'."));
        assertTrue(say(alice, "set a color teal").contains("Invalid color."));
        assertTrue(say(alice, "info a").contains("Width: §b3.0 §7| Height: §b4.5 §7| Density: §b0.5"));
    }

    @Test
    void connectLinksBothGatesAndDisconnectUnlinksThem() {
        say(alice, "create a 0 65 0");
        say(alice, "create b 20 65 0");
        assertTrue(say(alice, "connect a b").contains("Wormhole Established!"));
        assertEquals("b", config().getString("portals.a.connected-to", null));
        assertEquals("a", config().getString("portals.b.connected-to", null));

        assertTrue(say(alice, "disconnect b").contains("Wormhole Severed!"));
        // An unlinked Gate is saved with an empty string, not a missing key, which the null
        // fallback would reveal.
        assertEquals("", config().getString("portals.a.connected-to", null));
        assertEquals("", config().getString("portals.b.connected-to", null));
        // Disconnecting b cleared the link in memory too, so a second attempt finds nothing to
        // unlink.
        assertTrue(say(alice, "disconnect b").contains("is not connected to anything"));
        assertTrue(say(alice, "connect a a").contains("cannot connect a portal to itself"));
    }

    @Test
    void connectingAGateElsewhereUnlinksItsOldPartner() {
        say(alice, "create a 0 65 0");
        say(alice, "create b 20 65 0");
        say(alice, "create c 40 65 0");
        say(alice, "connect a b");
        say(alice, "connect a c");
        // Relinking a to c leaves b unlinked, so each Gate keeps at most one partner and links
        // stay two-sided.
        assertEquals("", config().getString("portals.b.connected-to", null));
        assertEquals("a", config().getString("portals.c.connected-to", null));
        say(alice, "disconnect a");
        assertEquals("", config().getString("portals.c.connected-to", null));
    }

    @Test
    void listAndInfoDescribeTheGates() {
        assertTrue(say(alice, "list").contains("No active Gates found."));
        linkGates();
        // One line per Gate: name, [colour], partner after the arrow, width, height, density,
        // allowed count, then world and position.
        assertTrue(say(alice, "list").contains("§ba §7[§eblue§7] §7→ §ab §7| W:§e1.5 §7H:§e2.5 §7D:§e1.0"
                + " §7| Allowed: §e0 §7| §aworld §7@ §f0, 65, 0"));
        String info = say(alice, "info a");
        assertTrue(info.contains("Connected to: §ab"));
        assertTrue(info.contains("Allowed players (§e0§7):\n  §8(none)"));
        assertTrue(say(alice, "info z").contains("No portal found"));
    }

    @Test
    void reloadReadsTheEditedConfigFromDisk() {
        say(alice, "create a 0 65 0");
        FileConfiguration edited = config();
        edited.set("portals.a.width", 4.0);
        // Only the file holds the new width, so info showing 4.0 proves reload read it from disk.
        edited.save(configFile());
        assertTrue(say(alice, "reload").contains("TelraLorPortals config reloaded"));
        assertTrue(say(alice, "info a").contains("Width: §b4.0"));
    }

    @Test
    void aNewGateOpensForSixtyTicksBeforeAnyoneTravels() {
        Player bob = join("bob 0 64 0");
        linkGates();
        say(alice, "allow a bob");
        // Within the first five ticks the opening Gates play a charging sound.
        assertTrue(server.tick(5).contains("BLOCK_RESPAWN_ANCHOR_CHARGE"));
        server.tick(54);
        // After 5 + 54 = 59 ticks bob, allowed and standing on gate a, has not moved.
        assertAt(0, 64, 0, bob);
        // The 60th tick plays END_PORTAL_SPAWN and carries him to gate b's exit.
        assertTrue(server.tick(1).contains("BLOCK_END_PORTAL_SPAWN"));
        assertAt(23.5, 65, 0, bob);
    }

    @Test
    void anAllowedPlayerTravelsAndOthersStayPut() {
        openLinkedGates();
        Player bob = join("bob 0 64 0");
        Player carol = join("carol 0 64 1");
        say(alice, "allow a bob");
        // One tick is enough because openLinkedGates already waited out the opening.
        server.tick(1);
        // Gate b's width + 2 blocks behind it (it faces -X), past its trigger radius.
        assertAt(23.5, 65, 0, bob);
        assertEquals(90f, bob.getLocation().getYaw());
        assertTrue(bob.getMessages().contains("§5You have entered the Gate."));
        assertAt(0, 64, 1, carol);
        // Carol is not allowed: she stays put and, with deny messages off by default, hears
        // nothing.
        assertTrue(carol.getMessages().isEmpty());
    }

    @Test
    void restartBringsBackGatesLinksAndAllowedPlayers() throws Exception {
        join("bob 50 64 50");
        linkGates();
        say(alice, "allow a bob");
        // The new server below reads the same folder, so whatever comes back must have been saved.
        server.stop();

        server = new StandInServer(folder, new File("target/classes"));
        alice = join("alice 100 64 100 90");
        Player bob = join("bob 0 64 0");
        String info = say(alice, "info a");
        assertTrue(info.contains("Connected to: §ab"));
        assertTrue(info.contains("Allowed players (§e1§7):\n  §d• §ebob"));
        // Loaded Gates are open at once.
        server.tick(1);
        assertAt(23.5, 65, 0, bob);
    }

    @Test
    void loadingSkipsEntriesWithoutALocationAndBadPlayerIds() {
        say(alice, "create a 0 65 0");
        FileConfiguration edited = config();
        // Of the two ids, the malformed string is dropped on load and the well-formed one kept,
        // giving Allowed: 1.
        edited.set("portals.a.allowed", List.of("not-a-uuid", "8e289159-2034-3a16-96b9-9fa637848b3b"));
        // This entry has a width but no location, so loading skips it and lost never appears in
        // the list.
        edited.set("portals.lost.width", 2.0);
        edited.save(configFile());
        say(alice, "reload");
        String list = say(alice, "list");
        assertTrue(list.contains("Allowed: §e1"));
        assertFalse(list.contains("lost"));
    }

    @Test
    void theDenyMessageShowsOnlyWhenSwitchedOn() {
        openLinkedGates();
        Player bob = join("bob 0 64 0");
        server.tick(20);
        // With show-deny-message false, twenty ticks on a Gate he may not enter tell bob nothing.
        assertTrue(bob.getMessages().isEmpty());

        FileConfiguration edited = config();
        edited.set("show-deny-message", true);
        edited.save(configFile());
        say(alice, "reload");
        server.tick(20);
        // Exactly one message in 20 ticks, so the notice is not repeated each tick.
        assertEquals(List.of("§cYou do not have permission to enter this Gate."), bob.getMessages());
        assertAt(0, 64, 0, bob);
    }

    @Test
    void theBypassPermissionOpensEveryGate() {
        openLinkedGates();
        Player bob = join("bob 0 64 0");
        // This permission lets bob through without being on gate a's allowed list.
        bob.addPermission("sololevelingportals.bypass");
        server.tick(1);
        assertAt(23.5, 65, 0, bob);
    }

    @Test
    void theCooldownStopsAnImmediateTripBack() {
        openLinkedGates();
        Player bob = join("bob 0 64 0");
        say(alice, "allow a bob");
        say(alice, "allow b bob");
        server.tick(1);
        // Gate b links back to a: walking into it holds bob for 3 seconds after his trip.
        server.run("move bob 20 64 0");
        server.tick(59);
        assertAt(20, 64, 0, bob);
        server.tick(1);
        // Sixty ticks after arrival, three seconds at 20 ticks a second, he goes back to 3.5 = 0 +
        // 1.5 + 2, the exit beyond gate a.
        assertAt(3.5, 65, 0, bob);
        // The exit lies past gate a's trigger radius, so bob is not bounced back.
        server.tick(100);
        assertAt(3.5, 65, 0, bob);
    }

    @Test
    void ridersTravelWithTheirMountAndDeniedRidersArePutOff() {
        openLinkedGates();
        Player bob = join("bob 50 64 50");
        Player carol = join("carol 50 64 50");
        server.run("spawn horse 30 64 30");
        server.run("mount bob horse");
        server.run("mount carol horse");
        say(alice, "allow a bob");
        // Only the horse is moved; its riders come along into gate a's reach.
        server.run("move horse 0 64 0");
        server.tick(1);

        Entity horse = bob.getVehicle();
        assertAt(23.5, 65, 0, horse);
        // Only bob, who is allowed, is still riding after the trip.
        assertEquals(List.of(bob), horse.getPassengers());
        assertTrue(bob.getMessages().contains("§5You have entered the Gate."));
        // Two blocks toward +Z from gate a.
        assertNull(carol.getVehicle());
        assertAt(0, 65, 2, carol);
    }

    @Test
    void aLoneMobNeverTravels() {
        openLinkedGates();
        server.run("spawn horse 0 64 0");
        server.tick(1);
        // The where reply prints coordinates to two places, so 0.00, 64.00, 0.00 means the
        // riderless horse was not moved.
        assertTrue(server.run("where horse").contains("at 0.00, 64.00, 0.00"));
    }
}
