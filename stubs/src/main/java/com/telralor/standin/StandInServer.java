// Stand-in for the Minecraft server: it loads one plug-in as a server does, has one world named
// "world", routes commands to the plug-in and ticks its scheduler. Written from TelraLorPortals' calls.
package com.telralor.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

    private static final String EXPECTED = "join NAME X Y Z [YAW] | op NAME | spawn NAME X Y Z | mount RIDER VEHICLE"
            + " | move NAME X Y Z [YAW] | [NAME] /COMMAND ARGS... | tick [N] | where NAME | stop";

    private final World world = new World("world");
    private final Map<String, Entity> entities = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<String> consoleMessages = new ArrayList<>();
    private final CommandSender console = message -> {
        consoleMessages.add(message);
        System.out.println("[console] " + message);
    };
    private final String pluginName;
    private final JavaPlugin plugin;
    private long currentTick;

    private static class Task {
        final JavaPlugin owner;
        final Runnable body;
        final long period;
        long next;

        Task(JavaPlugin owner, Runnable body, long next, long period) {
            this.owner = owner;
            this.body = body;
            this.next = next;
            this.period = period;
        }
    }

    /** Loads the plug-in (a jar or a classes folder) through its plugin.yml and enables it. */
    public StandInServer(File serverFolder, File pluginFile) throws Exception {
        // Each new instance replaces the server that Bukkit's static calls reach, which lets every
        // test and the restart build their own; Bukkit's own setServer refuses to be set a second
        // time.
        Bukkit.setServer(this);
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()},
                StandInServer.class.getClassLoader());
        URL description = loader.findResource("plugin.yml");
        if (description == null) {
            throw new IllegalArgumentException(pluginFile + " holds no plugin.yml");
        }
        Map<String, Object> yml;
        try (InputStream in = description.openStream()) {
            yml = new Yaml().load(in);
        }
        pluginName = (String) yml.get("name");
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(name -> commands.put(name.toString().toLowerCase(), new PluginCommand(name.toString())));
        }
        plugin = loader.loadClass((String) yml.get("main")).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(new File(serverFolder, "plugins/" + pluginName), loader, commands);
        plugin.onEnable();
        System.out.println("[server] Enabled " + pluginName);
    }

    /** What the console was told, oldest first. */
    public List<String> getConsoleMessages() {
        return consoleMessages;
    }

    public Player getPlayerExact(String name) {
        return entities.get(name.toLowerCase()) instanceof Player player ? player : null;
    }

    public Player getPlayer(UUID id) {
        for (Entity entity : entities.values()) {
            if (entity instanceof Player player && player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public void schedule(JavaPlugin owner, Runnable body, long delay, long period) {
        tasks.add(new Task(owner, body, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    /** Disables the plug-in; its repeating tasks stop. */
    public void stop() {
        plugin.onDisable();
        tasks.removeIf(task -> task.owner == plugin);
        System.out.println("[server] Disabled " + pluginName);
    }

    /** Runs n ticks, then tells what particles and sounds they made. */
    public String tick(int n) {
        for (int i = 0; i < n; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.next <= currentTick) {
                    task.next = currentTick + task.period;
                    task.body.run();
                }
            }
        }
        return world.report();
    }

    /** Carries out one console line and returns what the server answers; messages print themselves. */
    public String run(String line) {
        String[] words = line.trim().split("\\s+");
        CommandSender sender = console;
        try {
            if (words.length > 1 && words[1].startsWith("/")) {
                sender = named(words[0], Player.class);
                words = Arrays.copyOfRange(words, 1, words.length);
            }
            switch (words[0].startsWith("/") ? "/" : words[0].toLowerCase()) {
                case "/":
                    break;
                case "":
                    return "";
                case "join":
                    entities.put(free(words[1]), new Player(words[1], at(words, 2)));
                    return where(words[1]);
                case "op":
                    named(words[1], Player.class).setOp(true);
                    return words[1] + " is now an operator";
                case "spawn":
                    entities.put(free(words[1]), new LivingEntity(words[1], at(words, 2)));
                    return where(words[1]);
                case "mount":
                    return named(words[2], Entity.class).addPassenger(named(words[1], Entity.class))
                            ? words[1] + " rides " + words[2] : words[1] + " can't ride " + words[2];
                case "move":
                    named(words[1], Entity.class).move(at(words, 2));
                    return where(words[1]);
                case "where":
                    return where(words[1]);
                case "tick":
                    return tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                default:
                    throw new IllegalArgumentException("unknown word '" + words[0] + "'");
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return "Can't read '" + line.trim() + "' (" + e.getMessage() + "); expected " + EXPECTED;
        }
        dispatch(sender, words);
        return "";
    }

    private void dispatch(CommandSender sender, String[] words) {
        String label = words[0].substring(1).toLowerCase();
        PluginCommand command = commands.get(label);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length));
    }

    /** The key for a new entity of that name; refused when the name is taken. */
    private String free(String name) {
        if (entities.containsKey(name.toLowerCase())) {
            throw new IllegalArgumentException(name + " is here already");
        }
        return name.toLowerCase();
    }

    private <T extends Entity> T named(String name, Class<T> kind) {
        Entity entity = entities.get(name.toLowerCase());
        if (!kind.isInstance(entity)) {
            throw new IllegalArgumentException("no " + kind.getSimpleName() + " named " + name);
        }
        return kind.cast(entity);
    }

    private Location at(String[] words, int from) {
        return new Location(world, Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]),
                Double.parseDouble(words[from + 2]), words.length > from + 3 ? Float.parseFloat(words[from + 3]) : 0, 0);
    }

    private String where(String name) {
        Entity entity = named(name, Entity.class);
        Location at = entity.getLocation();
        List<String> riders = new ArrayList<>();
        entity.getPassengers().forEach(rider -> riders.add(rider.getName()));
        return String.format("%s in %s at %.2f, %.2f, %.2f yaw %.1f, riding %s, carrying %s", name, at.getWorld().getName(),
                at.getX(), at.getY(), at.getZ(), at.getYaw(),
                entity.getVehicle() == null ? "nothing" : entity.getVehicle().getName(), riders);
    }

    /** java -jar bukkit-stand-in.jar PLUGIN: runs in this folder and reads console lines until stop. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar bukkit-stand-in.jar <plug-in jar or classes folder>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equalsIgnoreCase("stop"); line = in.readLine()) {
            try {
                String answer = server.run(line);
                if (!answer.isEmpty()) {
                    System.out.println(answer);
                }
            } catch (RuntimeException e) {
                // A plug-in's fault is logged, and the server goes on.
                e.printStackTrace();
            }
        }
        server.stop();
    }
}
