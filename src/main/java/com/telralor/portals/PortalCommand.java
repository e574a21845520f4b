/*
 * Handles the /slportal player command. onCommand rejects non-player senders, lowercases the first
 * argument and dispatches to one handler per subcommand, with the help text as the fallback.
 * Handlers check the argument count and that the portal exists, then read or edit PortalData
 * fetched from the shared PortalManager, calling savePortals after each edit. Portal names are
 * lowercased on every path, so lookups are case-insensitive. Connect and disconnect keep links
 * symmetric through unlinkPartner, which must run while the portal still holds its old link.
 */
package com.telralor.portals;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PortalCommand implements CommandExecutor {

    /**
     * Used only for the creation defaults and for reload.
     */
    private final TelraLorPortals plugin;
    private final PortalManager portalManager;

    public PortalCommand(TelraLorPortals plugin, PortalManager portalManager) {
        this.plugin = plugin;
        this.portalManager = portalManager;
    }

    /**
     * Every path returns true, so Bukkit never prints the command's own usage text; each handler
     * reports problems with its own messages.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Non-player senders are turned away because every handler replies to a Player, and create
        // also needs the player's world and facing.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        Player player = (Player) sender;

        if (args.length < 1) {
            sendHelp(player);
            return true;
        }

        // Lowercased so "CREATE" and "create" dispatch the same way; an unknown action falls
        // through to the help text.
        String action = args[0].toLowerCase();

        switch (action) {
            case "create":
                return handleCreate(player, args);
            case "remove":
                return handleRemove(player, args);
            case "allow":
                return handleAllow(player, args);
            case "deny":
                return handleDeny(player, args);
            case "set":
                return handleSet(player, args);
            case "connect":
                return handleConnect(player, args);
            case "disconnect":
                return handleDisconnect(player, args);
            case "list":
                return handleList(player);
            case "info":
                return handleInfo(player, args);
            case "reload":
                return handleReload(player);
            default:
                sendHelp(player);
                return true;
        }
    }

    /**
     * /slportal create <name> [x y z]
     *   - If coordinates are provided, uses those.
     *   - If not, uses a position 2 blocks in front of the player, raised by one block.
     *   - Portal faces the player's direction.
     */
    private boolean handleCreate(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage("§cUsage: /slportal create <name> [x y z]");
            return true;
        }

        // Names are stored lowercase and the existence check uses that form, so "Home" and "home"
        // count as the same portal.
        String name = args[1].toLowerCase();

        if (portalManager.portalExists(name)) {
            player.sendMessage("§cA portal with that name already exists!");
            return true;
        }

        Location portalLoc;

        // Check for coordinate arguments (args 2, 3, 4)
        if (args.length >= 5) {
            // Coordinates are used only when all three are given. With three or four arguments the
            // extras are ignored and the in-front placement runs instead. Yaw is still taken from
            // the player so the portal faces them, and pitch is set to 0.
            try {
                double x = Double.parseDouble(args[2]);
                double y = Double.parseDouble(args[3]);
                double z = Double.parseDouble(args[4]);

                portalLoc = new Location(player.getWorld(), x, y, z, player.getLocation().getYaw(), 0);
            } catch (NumberFormatException e) {
                player.sendMessage("§cInvalid coordinates. Usage: /slportal create <name> <x> <y> <z>");
                return true;
            }
        } else {
            // No coordinates provided — place 2 blocks in front of player
            portalLoc = player.getLocation().add(player.getLocation().getDirection().multiply(2));
            // getDirection is a unit vector along the full look direction, pitch included, so
            // looking down also lowers the point. For example, standing at 10, 64, 10 looking
            // level along +Z gives 10, 64, 12, and Y then becomes 65.
            portalLoc.setY(portalLoc.getY() + 1); // roughly eye level
            portalLoc.setPitch(0); // reset pitch so portal stands upright
        }

        portalManager.addPortal(name, portalLoc);

        // These defaults are read here only for the confirmation message; this method does not
        // pass them to addPortal.
        double defW = plugin.getConfig().getDouble("defaults.width", 1.5);
        double defH = plugin.getConfig().getDouble("defaults.height", 2.5);
        double defD = plugin.getConfig().getDouble("defaults.density", 1.0);

        player.sendMessage("§a§lGate Created! §7Portal '" + name + "' has been summoned.");
        // The int casts truncate toward zero, so an X of -3.7 prints as -3, not -4.
        player.sendMessage("§7Location: §f" + (int) portalLoc.getX() + ", " + (int) portalLoc.getY() + ", " + (int) portalLoc.getZ());
        player.sendMessage("§7Size: §bW=" + defW + " H=" + defH + " §7Density: §b" + defD);
        player.sendMessage("§7No one can enter yet. Use §e/slportal allow " + name + " <player> §7to grant access.");
        return true;
    }

    private boolean handleRemove(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage("§cUsage: /slportal remove <name>");
            return true;
        }

        String name = args[1].toLowerCase();

        if (!portalManager.portalExists(name)) {
            player.sendMessage("§cNo portal found with that name.");
            return true;
        }

        // Only reached after the existence check, so removePortal is never given a missing name.
        portalManager.removePortal(name);
        player.sendMessage("§a§lGate Destroyed! §7Portal '" + name + "' has been removed.");
        return true;
    }

    private boolean handleAllow(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage("§cUsage: /slportal allow <portal> <player>");
            return true;
        }

        String portalName = args[1].toLowerCase();
        String targetName = args[2];

        if (!portalManager.portalExists(portalName)) {
            player.sendMessage("§cNo portal found with that name.");
            return true;
        }

        // getPlayerExact matches only the full name of an online player, so access can only be
        // granted to someone currently online. The UUID, not the name, is what gets stored.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            player.sendMessage("§cPlayer '" + targetName + "' is not online.");
            return true;
        }

        PortalData data = portalManager.getPortal(portalName);
        data.allowPlayer(target.getUniqueId());
        // Saved at once so the grant persists; the target is notified only after the save call.
        portalManager.savePortals();

        player.sendMessage("§a§l✔ §7Granted §e" + target.getName() + " §7access to gate '§b" + portalName + "§7'.");
        target.sendMessage("§5§lYou have been granted access to a Gate: §d" + portalName);
        return true;
    }

    private boolean handleDeny(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage("§cUsage: /slportal deny <portal> <player>");
            return true;
        }

        String portalName = args[1].toLowerCase();
        String targetName = args[2];

        if (!portalManager.portalExists(portalName)) {
            player.sendMessage("§cNo portal found with that name.");
            return true;
        }

        // As with allow, revoking needs the target online, because the UUID comes from the live
        // Player.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            player.sendMessage("§cPlayer '" + targetName + "' is not online.");
            return true;
        }

        PortalData data = portalManager.getPortal(portalName);
        data.denyPlayer(target.getUniqueId());
        portalManager.savePortals();

        player.sendMessage("§c§l✘ §7Revoked §e" + target.getName() + "§7's access to gate '§b" + portalName + "§7'.");
        target.sendMessage("§c§lYour access to Gate '" + portalName + "' has been revoked.");
        return true;
    }

    private boolean handleSet(Player player, String[] args) {
        // Four arguments are required for every property, color included.
        if (args.length < 4) {
            player.sendMessage("§cUsage: /slportal set <portal> <width|height|density|color> <value>");
            return true;
        }

        String portalName = args[1].toLowerCase();
        String property = args[2].toLowerCase();

        if (!portalManager.portalExists(portalName)) {
            player.sendMessage("§cNo portal found with that name.");
            return true;
        }

        PortalData data = portalManager.getPortal(portalName);

        // Color is handled before numeric parsing, so its value is a theme name. It is checked
        // against PortalColorTheme so that only registered names are stored.
        if (property.equals("color")) {
            String colorName = args[3].toLowerCase();
            if (!PortalColorTheme.isValidTheme(colorName)) {
                player.sendMessage("§cInvalid color. Available: §e" + String.join(", ", PortalColorTheme.getThemeNames()));
                return true;
            }
            data.setColor(colorName);
            portalManager.savePortals();
            player.sendMessage("§a§lGate Updated! §7'" + portalName + "' color set to §b" + colorName + "§7.");
            return true;
        }

        // Numeric properties
        double value;
        // Parsing comes before the property switch, so an unknown property with a non-number value
        // reports the number error first.
        try {
            value = Double.parseDouble(args[3]);
        } catch (NumberFormatException e) {
            player.sendMessage("§cValue must be a number. Example: 2.5");
            return true;
        }

        switch (property) {
            case "width":
                // Bounds are inclusive: 0.5 and 10.0 are accepted, while 10.01 is rejected and
                // nothing changes.
                if (value < 0.5 || value > 10.0) {
                    player.sendMessage("§cWidth must be between 0.5 and 10.0.");
                    return true;
                }
                data.setWidth(value);
                player.sendMessage("§a§lGate Updated! §7'" + portalName + "' width set to §b" + value + "§7.");
                break;
            case "height":
                if (value < 0.5 || value > 10.0) {
                    player.sendMessage("§cHeight must be between 0.5 and 10.0.");
                    return true;
                }
                data.setHeight(value);
                player.sendMessage("§a§lGate Updated! §7'" + portalName + "' height set to §b" + value + "§7.");
                break;
            case "density":
                // Density has its own range, 0.1 to 5.0 inclusive.
                if (value < 0.1 || value > 5.0) {
                    player.sendMessage("§cDensity must be between 0.1 and 5.0.");
                    return true;
                }
                data.setDensity(value);
                player.sendMessage("§a§lGate Updated! §7'" + portalName + "' density set to §b" + value + "§7.");
                break;
            default:
                player.sendMessage("§cUnknown property '" + property + "'. Use: width, height, density, or color.");
                return true;
        }

        // Reached only through a break, that is, after one valid numeric change; every rejection
        // returns above without saving.
        portalManager.savePortals();
        return true;
    }

    private boolean handleList(Player player) {
        Map<String, PortalData> portals = portalManager.getPortals();

        if (portals.isEmpty()) {
            player.sendMessage("§7No active Gates found.");
            return true;
        }

        player.sendMessage("§5§l═══ Active Gates ═══");
        // Lines appear in the map's iteration order.
        for (Map.Entry<String, PortalData> entry : portals.entrySet()) {
            PortalData data = entry.getValue();
            Location loc = data.getLocation();
            String connection = data.isConnected() ? "§a" + data.getConnectedTo() : "§8none";
            // A null world prints as "?" instead of failing.
            player.sendMessage("§d• §b" + entry.getKey() + " §7[§e" + data.getColor() + "§7] §7→ " + connection +
                    " §7| W:§e" + data.getWidth() + " §7H:§e" + data.getHeight() + " §7D:§e" + data.getDensity() +
                    " §7| Allowed: §e" + data.getAllowedPlayers().size() +
                    " §7| §a" + (loc.getWorld() != null ? loc.getWorld().getName() : "?") +
                    " §7@ §f" + (int) loc.getX() + ", " + (int) loc.getY() + ", " + (int) loc.getZ());
        }
        return true;
    }

    private boolean handleInfo(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage("§cUsage: /slportal info <portal>");
            return true;
        }

        String portalName = args[1].toLowerCase();

        if (!portalManager.portalExists(portalName)) {
            player.sendMessage("§cNo portal found with that name.");
            return true;
        }

        PortalData data = portalManager.getPortal(portalName);
        Location loc = data.getLocation();

        player.sendMessage("§5§l═══ Gate Info: " + portalName + " ═══");
        player.sendMessage("§7Width: §b" + data.getWidth() + " §7| Height: §b" + data.getHeight() + " §7| Density: §b" + data.getDensity());
        player.sendMessage("§7Color: §b" + data.getColor());
        String connection = data.isConnected() ? "§a" + data.getConnectedTo() : "§8not connected";
        player.sendMessage("§7Connected to: " + connection);
        player.sendMessage("§7Location: §f" + (loc.getWorld() != null ? loc.getWorld().getName() : "?") +
                " @ " + (int) loc.getX() + ", " + (int) loc.getY() + ", " + (int) loc.getZ());
        player.sendMessage("§7Allowed players (§e" + data.getAllowedPlayers().size() + "§7):");

        if (data.getAllowedPlayers().isEmpty()) {
            player.sendMessage("  §8(none)");
        } else {
            // Bukkit.getPlayer(UUID) finds only online players, so anyone offline is listed by
            // UUID string.
            for (UUID uuid : data.getAllowedPlayers()) {
                Player p = Bukkit.getPlayer(uuid);
                String pName = p != null ? p.getName() : uuid.toString();
                player.sendMessage("  §d• §e" + pName);
            }
        }
        return true;
    }

    private boolean handleReload(Player player) {
        // The config is reread first, then the portal store is rebuilt through loadPortals.
        plugin.reloadConfig();
        portalManager.loadPortals();
        player.sendMessage("§a§l✔ §7TelraLorPortals config reloaded successfully.");
        return true;
    }

    private void sendHelp(Player player) {
        player.sendMessage("§5§l═══ Wormholes by GateSmith ═══");
        player.sendMessage("§e/slportal create <name> [x y z] §7- Summon a new Gate (coords optional)");
        player.sendMessage("§e/slportal remove <name> §7- Destroy a Gate");
        player.sendMessage("§e/slportal connect <name1> <name2> §7- Link two Gates as a wormhole");
        player.sendMessage("§e/slportal disconnect <name> §7- Unlink a Gate");
        player.sendMessage("§e/slportal allow <portal> <player> §7- Grant access");
        player.sendMessage("§e/slportal deny <portal> <player> §7- Revoke access");
        player.sendMessage("§e/slportal set <portal> <width|height|density|color> <value> §7- Configure a Gate");
        player.sendMessage("§e/slportal list §7- Show all active Gates");
        player.sendMessage("§e/slportal info <portal> §7- Show Gate details");
        player.sendMessage("§e/slportal reload §7- Reload config from disk");
    }

    private boolean handleConnect(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage("§cUsage: /slportal connect <portal1> <portal2>");
            return true;
        }

        String name1 = args[1].toLowerCase();
        String name2 = args[2].toLowerCase();

        // Existence is checked before the self-link test, so linking a missing portal to itself
        // reports the missing name.
        if (!portalManager.portalExists(name1)) {
            player.sendMessage("§cNo portal found with name '" + name1 + "'.");
            return true;
        }
        if (!portalManager.portalExists(name2)) {
            player.sendMessage("§cNo portal found with name '" + name2 + "'.");
            return true;
        }
        if (name1.equals(name2)) {
            player.sendMessage("§cYou cannot connect a portal to itself!");
            return true;
        }

        PortalData data1 = portalManager.getPortal(name1);
        PortalData data2 = portalManager.getPortal(name2);

        // A Gate linked elsewhere before leaves its old partner pointing back: unlink that side.
        unlinkPartner(name1);
        unlinkPartner(name2);
        // Both unlink calls must run before these setters, because unlinkPartner reads each
        // portal's current link. With A linked to B and C linked to D, connecting A and C clears B
        // and D, then links A with C. If A and C were already linked, the first call clears C and
        // the second finds C unlinked.
        data1.setConnectedTo(name2);
        data2.setConnectedTo(name1);
        portalManager.savePortals();

        player.sendMessage("§a§l✔ Wormhole Established! §7Gate '§b" + name1 + "§7' ⟷ '§b" + name2 + "§7' are now linked.");
        return true;
    }

    private boolean handleDisconnect(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage("§cUsage: /slportal disconnect <portal>");
            return true;
        }

        String name = args[1].toLowerCase();

        if (!portalManager.portalExists(name)) {
            player.sendMessage("§cNo portal found with that name.");
            return true;
        }

        PortalData data = portalManager.getPortal(name);

        // Returning early here means unlinkPartner is never asked to follow an empty link.
        if (!data.isConnected()) {
            player.sendMessage("§7Gate '" + name + "' is not connected to anything.");
            return true;
        }

        // The partner is cleared first, while this portal still holds the partner's name; clearing
        // this side first would lose the name needed to find it.
        unlinkPartner(name);
        data.setConnectedTo(null);
        portalManager.savePortals();

        player.sendMessage("§c§l✘ Wormhole Severed! §7Gate '§b" + name + "§7' has been disconnected.");
        return true;
    }

    /** Unlinks the Gate that this one is connected to, but only if it still points back to this one. */
    private void unlinkPartner(String name) {
        // Expects the named portal to exist. If the partner lookup gives null, nothing changes.
        PortalData data = portalManager.getPortal(name);
        PortalData otherData = data.isConnected() ? portalManager.getPortal(data.getConnectedTo()) : null;
        // The back-reference check leaves a partner alone once it is linked elsewhere: if A points
        // to B but B points to C, B is not touched. Only the partner's side is cleared here; the
        // caller resets this portal's own link.
        if (otherData != null && name.equals(otherData.getConnectedTo())) {
            otherData.setConnectedTo(null);
        }
    }
}
