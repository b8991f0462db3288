// Stand-in for Minecraft's item-like (intermediary class_1935): only what the mod uses. Not the real thing.
package net.minecraft;

public interface class_1935 {
    class_1792 method_8389();
}
