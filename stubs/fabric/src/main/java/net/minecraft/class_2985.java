// Stand-in for Minecraft's PlayerAdvancementTracker (class_2985): one player's advancement progress.
// Mods hook grantCriterion (method_12878) through a mixin; the host applies it (see MixinApplier).
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2985 {
    /** owner */
    private final class_3222 field_13391;
    private final Map<class_2960, class_167> progress = new ConcurrentHashMap<>();

    public class_2985(class_3222 owner) { this.field_13391 = owner; }

    /** getProgress */
    public class_167 method_12882(class_8779 entry) {
        return progress.computeIfAbsent(entry.comp_1919(), id -> new class_167(entry.comp_1920().criteria()));
    }

    /** grantCriterion: true when the criterion was newly obtained */
    public boolean method_12878(class_8779 entry, String criterion) {
        class_167 p = method_12882(entry);
        boolean wasDone = p.method_740();
        if (!p.obtain(criterion)) return false;
        // Announces whenever a display exists; Minecraft also checks the display's announce flag
        // and a game rule.
        if (!wasDone && p.method_740() && entry.comp_1920().comp_1913().isPresent()) {
            field_13391.server().method_3760().method_43514(class_2561.method_43470(field_13391.method_7334().getName()
                    + " has made the advancement [" + entry.comp_1920().comp_1913().get().method_811().getString() + "]"), false);
        }
        return true;
    }
}
