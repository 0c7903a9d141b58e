// Stands in for Bukkit's org.bukkit.Material (a few item types).
package org.bukkit;

public enum Material { AIR, STONE, DIRT, TORCH, BREAD, SHIELD, DIAMOND_SWORD, DIAMOND_PICKAXE }
