// Stands in for Bukkit's org.bukkit.advancement.Advancement: a key and an optional display.
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

public class Advancement {
    private final NamespacedKey key;
    private final AdvancementDisplay display;

    public Advancement(NamespacedKey key, AdvancementDisplay display) {
        this.key = key;
        this.display = display;
    }

    public NamespacedKey getKey() { return key; }
    /** Null for advancements without a display (recipes, hidden ones). */
    public AdvancementDisplay getDisplay() { return display; }
}
