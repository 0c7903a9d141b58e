// Stand-in for Minecraft's DefaultedRegistry (class_7922): values with their ids.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps values to ids only; unlike Minecraft's registry, it offers no lookup from id back to value.
 */
public class class_7922<T> {
    private final Map<T, class_2960> ids = new ConcurrentHashMap<>();
    private final class_2960 defaultId;

    public class_7922(class_2960 defaultId) { this.defaultId = defaultId; }

    public T register(class_2960 id, T value) { ids.put(value, id); return value; }

    /** getId */
    public class_2960 method_10221(T value) { return value == null ? defaultId : ids.getOrDefault(value, defaultId); }
}
