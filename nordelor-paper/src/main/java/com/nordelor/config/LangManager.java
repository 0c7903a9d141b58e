/*
 * Loads a language's YAML message table into static state and resolves keys against it, with the
 * bundled en_US table as a second source. load fills both tables: a same-named file in the plugin
 * data folder takes precedence over a bundled resource. Lookups through get and prefix read
 * whatever load last set, falling back key by key.
 */
package com.nordelor.config;

import com.nordelor.NordeLor;
import com.nordelor.shaded.snakeyaml.Yaml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class LangManager {
    private static Map<String, Object> lang;
    private static Map<String, Object> fallback;

    public static void load(String langCode) {
        Yaml yaml = new Yaml();

        // The en_US table is read on every load, so missing keys in any chosen language can still
        // resolve.
        InputStream fallbackStream = NordeLor.getInstance().getResource("lang/en_US.yml");
        if (fallbackStream != null) {
            try (Reader r = new InputStreamReader(fallbackStream, StandardCharsets.UTF_8)) {
                fallback = yaml.load(r);
            } catch (IOException ignored) {}
        }

        Path langFile = NordeLor.getInstance().getDataFolder().toPath().resolve("lang/" + langCode + ".yml");
        if (Files.exists(langFile)) {
            try (Reader r = new InputStreamReader(new FileInputStream(langFile.toFile()), StandardCharsets.UTF_8)) {
                lang = yaml.load(r);
            } catch (Exception e) {
                NordeLor.getInstance().getLogger().warning("Failed to load lang file: " + e.getMessage());
                lang = fallback;
            }
            // A data-folder file ends the search even when it failed to parse, so the bundled copy
            // is not tried.
            return;
        }

        InputStream stream = NordeLor.getInstance().getResource("lang/" + langCode + ".yml");
        if (stream != null) {
            try (Reader r = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                lang = yaml.load(r);
            } catch (IOException ignored) {}
        } else {
            NordeLor.getInstance().getLogger().warning("Language file not found: " + langCode + ", falling back to en_US");
            lang = fallback;
        }
    }

    public static String get(String key) {
        String value = lang != null ? (String) lang.get(key) : null;
        if (value == null && fallback != null) {
            value = (String) fallback.get(key);
        }
        // Returning the key itself makes a missing message visible in-game instead of a null.
        if (value == null) return key;
        return value;
    }

    public static String get(String key, Map<String, String> placeholders) {
        String value = get(key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Each {name} marker is replaced by its value, so "Hi {player}" with player=Ann
            // becomes "Hi Ann"; unmatched markers stay as written.
            value = value.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return value;
    }

    public static String prefix() {
        return get("prefix");
    }
}
