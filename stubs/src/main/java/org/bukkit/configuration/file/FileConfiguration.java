// Stand-in for the Minecraft server's API, written from TelraLorPortals' calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration read from and written to a YAML file. */
public class FileConfiguration extends ConfigurationSection {

    /** Stand-in server: the file's values, or none when there is no file. */
    public static FileConfiguration load(File file) {
        FileConfiguration config = new FileConfiguration();
        if (file.exists()) {
            try (Reader in = Files.newBufferedReader(file.toPath())) {
                if (new Yaml().load(in) instanceof Map<?, ?> map) {
                    map.forEach((key, value) -> config.set(key.toString(), read(value)));
                }
            } catch (IOException e) {
                // Bukkit's YamlConfiguration.loadConfiguration logs a read or parse failure and
                // returns the empty configuration. This stub throws instead.
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    /** A YAML map becomes a section; any other value stays as it is. */
    private static Object read(Object value) {
        if (!(value instanceof Map<?, ?> map)) {
            return value;
        }
        ConfigurationSection section = new ConfigurationSection();
        map.forEach((key, inner) -> section.set(key.toString(), read(inner)));
        return section;
    }

    public void save(File file) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        try (Writer out = Files.newBufferedWriter(file.toPath())) {
            new Yaml(options).dump(plain(this), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value instanceof ConfigurationSection inner) {
                value = plain(inner);
            } else if (value instanceof Location at) {
                // Bukkit would also write a type key for a Location. This stub writes only its
                // fields.
                Map<String, Object> saved = new LinkedHashMap<>();
                saved.put("world", at.getWorld() == null ? null : at.getWorld().getName());
                saved.put("x", at.getX());
                saved.put("y", at.getY());
                saved.put("z", at.getZ());
                saved.put("yaw", at.getYaw());
                saved.put("pitch", at.getPitch());
                value = saved;
            }
            map.put(key, value);
        }
        return map;
    }
}
