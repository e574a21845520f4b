// Stand-in for the Minecraft server's API, written from TelraLorPortals' calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/** Values on dotted paths: "a.b" is the value b in the section a. */
public class ConfigurationSection {

    protected final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        Object head = values.get(path.substring(0, dot));
        return head instanceof ConfigurationSection section ? section.get(path.substring(dot + 1)) : null;
    }

    /** A null value removes the path. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value);
            }
            return;
        }
        String head = path.substring(0, dot);
        if (!(values.get(head) instanceof ConfigurationSection)) {
            if (value == null) {
                return;
            }
            values.put(head, new ConfigurationSection());
        }
        ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean flag ? flag : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) {
                    // Bukkit keeps only strings and primitive wrappers (numbers, booleans, chars)
                    // from the list. This stub adds the text of every non-null item, so a nested
                    // map or list also turns up as a string.
                    strings.add(item.toString());
                }
            }
        }
        return strings;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** A Location set here, or one read back from a file as its world's name and x, y, z, yaw, pitch. */
    public Location getLocation(String path) {
        Object value = get(path);
        if (value instanceof Location location) {
            return location;
        }
        if (!(value instanceof ConfigurationSection saved) || saved.getString("world", null) == null) {
            return null;
        }
        return new Location(Bukkit.getWorld(saved.getString("world", null)),
                saved.getDouble("x", 0), saved.getDouble("y", 0), saved.getDouble("z", 0),
                (float) saved.getDouble("yaw", 0), (float) saved.getDouble("pitch", 0));
    }
}
