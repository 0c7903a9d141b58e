// Stand-in for Minecraft's AdvancementDisplay (class_185).
package net.minecraft;

public class class_185 {
    private final class_2561 title, description;

    /**
     * Minecraft's also takes icon, frame and flags.
     */
    public class_185(class_2561 title, class_2561 description) {
        this.title = title;
        this.description = description;
    }

    /** getTitle */
    public class_2561 method_811() { return title; }

    /** getDescription */
    public class_2561 method_817() { return description; }
}
