package net.minecraft;

/** Stand-in for Minecraft's CommandRegistryAccess (class_7157): only a parameter type here. */
public interface class_7157 {
}
