// Stands in for Bukkit's org.bukkit.advancement.AdvancementDisplay: title and description.
package org.bukkit.advancement;

/**
 * Only title and description, unlike Bukkit's richer interface.
 */
public class AdvancementDisplay {
    private final String title, description;

    public AdvancementDisplay(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() { return title; }
    public String getDescription() { return description; }
}
