// Stand-in for Minecraft's entity type test (intermediary class_5575): only what the mod uses.
package net.minecraft;

public interface class_5575<B, T extends B> {
    T method_31796(B value);
}
