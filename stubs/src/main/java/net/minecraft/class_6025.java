// Stand-in for Minecraft's ownable entity (intermediary class_6025): only what the mod uses.
package net.minecraft;

public interface class_6025 {
    class_10583<class_1309> method_66287();
    class_1309 method_35057();
}
