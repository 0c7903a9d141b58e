// Stands in for Bukkit's org.bukkit.inventory.PlayerInventory: the two hands.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
    private volatile ItemStack mainHand = new ItemStack(Material.AIR), offHand = new ItemStack(Material.AIR);

    public ItemStack getItemInMainHand() { return mainHand; }
    /**
     * Keeps null; Bukkit's getter would then return air.
     */
    public void setItemInMainHand(ItemStack item) { mainHand = item; }
    public ItemStack getItemInOffHand() { return offHand; }
    public void setItemInOffHand(ItemStack item) { offHand = item; }
}
