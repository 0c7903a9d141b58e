// Stand-in for Minecraft's AdvancementProgress (class_167): obtained criteria.
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_167 {
    private final Set<String> required;
    private final Set<String> obtained = ConcurrentHashMap.newKeySet();

    public class_167(Set<String> required) { this.required = required; }

    /** obtain: true when newly obtained */
    public boolean obtain(String criterion) { return required.contains(criterion) && obtained.add(criterion); }

    /** isDone */
    public boolean method_740() { return obtained.containsAll(required); }
}
