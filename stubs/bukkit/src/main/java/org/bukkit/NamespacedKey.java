// Stands in for Bukkit's org.bukkit.NamespacedKey: namespace:key.
package org.bukkit;

/**
 * Unlike Bukkit, there is no equals or hashCode, so keys compare by identity.
 */
public class NamespacedKey {
    private final String namespace, key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public String toString() { return namespace + ":" + key; }
}
